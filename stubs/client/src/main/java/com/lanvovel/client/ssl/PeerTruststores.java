package com.lanvovel.client.ssl;

import com.lanvovel.client.config.X509Configuration;

import java.io.File;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * Stand-in for the REST client's per-peer trust stores: the file {@code <dir>/<peer uuid>.jks}
 * (a relative dir is resolved against the working directory), with the type and password of the
 * node's own trust store.
 */
public final class PeerTruststores {

    private PeerTruststores() {
    }

    /**
     * Returns null when the peer has no trust store of its own.
     */
    public static X509Configuration forPeer(X509Configuration base, String dir, String peerUuid) {
        File file = file(dir, peerUuid);
        return file.isFile() ? new X509Configuration(file.getPath(), base.getKeystoreType(), base.getKeystorePass()) : null;
    }

    public static void deletePeerTruststore(String dir, String peerUuid) {
        file(dir, peerUuid).delete();
    }

    /**
     * Names the trust store to fix when the failure is a TLS one, otherwise the failure itself.
     */
    public static String errorMessage(Exception e, String dir, String peerUuid, String peerName) {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof CertificateException) {
                File file = file(dir, peerUuid);
                return "TLS connection to peer '" + peerName + "' failed: " + t.getMessage() + " (trusted certificates: "
                        + (file.isFile() ? file.getPath() : "the NFO Central truststore") + ")";
            }
        }
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static File file(String dir, String peerUuid) {
        return new File(dir, peerUuid + ".jks");
    }
}
