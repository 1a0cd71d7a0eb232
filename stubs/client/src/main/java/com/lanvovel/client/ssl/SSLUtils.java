package com.lanvovel.client.ssl;

import com.lanvovel.client.config.X509Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.HexFormat;

/**
 * Stand-in for the REST client's key store helpers.
 */
public final class SSLUtils {

    private SSLUtils() {
    }

    /**
     * Returns null when the key store file does not exist.
     */
    public static KeyStore readKeyStore(X509Configuration config) throws KeyStoreException {
        File file = new File(config.getKeystoreFile());
        if (!file.isFile()) {
            return null;
        }
        KeyStore ks = KeyStore.getInstance(config.getKeystoreType());
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, config.getKeystorePass());
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(file + " read failed: " + e.getMessage(), e);
        }
        return ks;
    }

    /**
     * SHA-1 fingerprint as upper-case hex pairs separated by ':'.
     */
    public static String sha1(Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }
}
