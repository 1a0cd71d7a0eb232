package com.lanvovel.client.config;

/**
 * Stand-in for the REST client's key store settings: file, type (e.g. JKS) and password.
 */
public class X509Configuration {

    private final String keystoreFile;
    private final String keystoreType;
    private final char[] keystorePass;

    public X509Configuration(String keystoreFile, String keystoreType, char[] keystorePass) {
        this.keystoreFile = keystoreFile;
        this.keystoreType = keystoreType;
        this.keystorePass = keystorePass;
    }

    public String getKeystoreFile() {
        return keystoreFile;
    }

    public String getKeystoreType() {
        return keystoreType;
    }

    public char[] getKeystorePass() {
        return keystorePass;
    }
}
