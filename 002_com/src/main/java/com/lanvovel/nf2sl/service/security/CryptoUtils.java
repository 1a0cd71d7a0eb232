package com.lanvovel.nf2sl.service.security;

import java.security.MessageDigest;

import org.apache.commons.codec.digest.DigestUtils;

import org.springframework.security.crypto.encrypt.TextEncryptor;

public class CryptoUtils {
    private static final String PREFIX = "{{";
    
    private static final String SUFFIX = "}}";
    
    private static final int HMAC_BLOCK_SIZE = 64;

    /**
     * Encrypted values are stored wrapped as {{...}}; only the wrapping is checked, not the
     * content.
     */
    public static boolean isEncrypted(String txt) {
        return (txt != null) && txt.startsWith(PREFIX) && txt.endsWith(SUFFIX);
    }
    
    public static String encrypt(TextEncryptor encryptor, String txt) {
        return PREFIX + encryptor.encrypt(txt) + SUFFIX;
    }
    
    /**
     * Precondition: txt passes isEncrypted. Strips both markers, e.g. "{{abc}}" gives "abc"; a
     * string shorter than four characters makes substring throw.
     */
    public static String decrypt(TextEncryptor encryptor, String txt) {
        txt = txt.substring(PREFIX.length(), txt.length() - SUFFIX.length());
        return encryptor.decrypt(txt);
    }
    
    /**
     * Hex-encoded SHA-256, so it can serve as the salt of Encryptors.text.
     */
    public static String hash(String txt) {
        return DigestUtils.sha256Hex(txt);
    }
    
    /**
     * Feeds the password, repeated cyclically, through md for 1048576 bytes: 16384 blocks of 64
     * for digests up to 32 bytes, or 8192 of 128 for longer ones. An empty password throws on the
     * modulo, and any data already in md is included in the result.
     */
    public static byte[] generateKu(byte[] password, MessageDigest md) {
        // Step 1: copy the password into a buffer.
        int hmacBlockSize = md.getDigestLength() <= 32 ? HMAC_BLOCK_SIZE : 128;
        byte[] pwdBuf = new byte[hmacBlockSize];
        int pwdIndex = 0;
        // Step 3: repeatedly process the data
        for(int count = 0; count<1048576; count += hmacBlockSize) {
            // Step 2: repeat the pattern to fill the block
            for(int i = 0; i < hmacBlockSize; i++) {
                // pwdIndex carries on across blocks, so the pattern does not restart at each
                // block.
                pwdBuf[i] = password[pwdIndex++ % password.length];
            }
            // Step 3: run the pattern through the digest routine
            md.update(pwdBuf, 0, hmacBlockSize);
        }
        // Step 4: return the result with a call to digest
        return md.digest();
    }
}
