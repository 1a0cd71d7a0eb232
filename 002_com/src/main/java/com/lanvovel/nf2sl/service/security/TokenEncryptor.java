package com.lanvovel.nf2sl.service.security;

import org.springframework.security.crypto.encrypt.Encryptors;
import org.springframework.security.crypto.encrypt.TextEncryptor;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Reversible encoder of the access tokens of machine users: the token is stored encrypted as the
 * user's password, as {{...}}, so it can be shown again. As password encoder it matches a
 * presented token against the stored one.
 */
public class TokenEncryptor implements PasswordEncoder {

    private final TextEncryptor encryptor;

    /**
     * @param password secret of the encryption key
     * @param salt hex-encoded salt of the encryption key
     */
    public TokenEncryptor(String password, String salt) {
        this.encryptor = Encryptors.text(password, salt);
    }

    @Override
    public String encode(CharSequence rawPassword) {
        return CryptoUtils.encrypt(encryptor, rawPassword.toString());
    }

    @Override
    public boolean matches(CharSequence rawPassword, String encodedPassword) {
        return rawPassword.toString().equals(decryptPassword(encodedPassword));
    }

    /** The token, or null while the user has none (no password, or a hashed one). */
    public String decryptPassword(String encodedPassword) {
        return CryptoUtils.isEncrypted(encodedPassword) ? CryptoUtils.decrypt(encryptor, encodedPassword) : null;
    }
}
