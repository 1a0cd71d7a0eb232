package com.lanvovel.nf2sl.service.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;

/**
 * X.509 certificate helpers.
 */
public final class CertificateUtils {

    private CertificateUtils() {
    }

    /**
     * @return every certificate of the PEM (or DER) file, in file order
     */
    public static Collection<X509Certificate> readPemCertificates(String file) throws IOException, GeneralSecurityException {
        try (InputStream in = new FileInputStream(file)) {
            Collection<X509Certificate> res = new ArrayList<>();
            CertificateFactory.getInstance("X.509").generateCertificates(in)
                    .forEach(c -> res.add((X509Certificate) c));
            return res;
        }
    }

    /**
     * Appends subject, issuer, serial number and validity of cert.
     */
    public static void formatCert(StringBuilder bld, X509Certificate cert) {
        bld.append("Subject: ").append(cert.getSubjectX500Principal())
                .append(", Issuer: ").append(cert.getIssuerX500Principal())
                .append(", Serial: ").append(cert.getSerialNumber().toString(16))
                .append(", Valid: ").append(cert.getNotBefore()).append(" - ").append(cert.getNotAfter());
    }
}
