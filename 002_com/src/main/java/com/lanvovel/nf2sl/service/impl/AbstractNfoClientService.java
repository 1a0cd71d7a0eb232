/*
 * Manages the truststore file named by truststoreConfig: it lists the store's X.509 certificate
 * entries and imports certificates from a stream. An import parses every certificate in the input
 * and puts them into a new, empty keystore. That keystore overwrites the configured file, and one
 * audit record is then written per certificate through appLogService. Both setters must be called
 * first, because the other methods use these fields without null checks.
 */
package com.lanvovel.nf2sl.service.impl;

import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.client.ssl.SSLUtils;
import com.lanvovel.nf2sl.data.dto.LogLevel;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.INfoClientService;
import com.lanvovel.nf2sl.service.util.PathUtils;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class AbstractNfoClientService implements INfoClientService {

    /**
     * Built with getClass(), so log messages carry the runtime subclass's name.
     */
    protected Log log = LogFactory.getLog(getClass());
    protected IApplicationLogService appLogService;
    protected X509Configuration truststoreConfig;

    @Override
    public void setAppLogService(IApplicationLogService appLogService) {
        this.appLogService = appLogService;
    }

    @Override
    public void setTruststoreConfig(X509Configuration truststoreConfig) {
        this.truststoreConfig = truststoreConfig;
    }

    @Override
    public List<CertificateInfo> getTrustedCertificates() throws KeyStoreException {

        final KeyStore ks = SSLUtils.readKeyStore(truststoreConfig);

        // A null store is treated as a missing file and gives an empty list rather than an
        // exception.
        if (ks == null) {
            log.debug("Keystore not found: " + truststoreConfig.getKeystoreFile());
            return Collections.emptyList();
        }

        final List<CertificateInfo> certs = new ArrayList<>(ks.size());

        // Only certificate entries that hold X.509 certificates are returned; key entries and
        // other certificate types are skipped without logging.
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isCertificateEntry(alias)) {
                final Certificate crt = ks.getCertificate(alias);

                if (crt instanceof X509Certificate) {
                    certs.add(toCertificateInfo(alias, (X509Certificate) crt));
                }
            }
        }

        return certs;
    }

    /**
     * Returns the same list that saveCertificate builds. The audit record gets the subject and
     * issuer DNs cut to at most 62 characters, with the ellipsis counted, plus validity dates and
     * the SHA-1 fingerprint.
     */
    protected List<CertificateInfo> importTrustedCertificates(InputStream certInput, String logMsgCode) throws GeneralSecurityException, IOException {

        // save certificates
        List<CertificateInfo> certs = saveCertificate(certInput);

        // store audit log
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        // With GMT fixed, a date such as notAfter is logged as the same calendar day whatever the
        // server's default zone is.
        fmt.setTimeZone(TimeZone.getTimeZone("GMT"));

        for (CertificateInfo crt : certs) {
            appLogService.saveCtrlLog(LogLevel.INFO, logMsgCode,
                    StringUtils.abbreviate(crt.getSubjectDN(), 62),
                    StringUtils.abbreviate(crt.getIssuerDN(), 62),
                    fmt.format(crt.getNotBefore()),
                    fmt.format(crt.getNotAfter()),
                    crt.getSha1());
        }

        return certs;
    }

    private List<CertificateInfo> saveCertificate(InputStream certInput) throws GeneralSecurityException, IOException {

        final KeyStore ks = KeyStore.getInstance(truststoreConfig.getKeystoreType());
        // Loading with null input starts an empty keystore, which setCertificateEntry requires. It
        // also means the written file holds only the certificates from this import.
        ks.load(null, null);

        final CertificateFactory cf = CertificateFactory.getInstance("X.509");
        final Collection<? extends Certificate> certs = cf.generateCertificates(certInput);

        // Empty input fails here, before saveKeystore, so the existing file is not touched.
        if (CollectionUtils.isEmpty(certs)) {
            throw new IllegalArgumentException("Empty certificate chain");
        }

        final List<CertificateInfo> certsAdded = new ArrayList<>(certs.size());

        int i = 0;
        for (Certificate crt : certs) {
            // Aliases follow input order: a stream of three certificates gives cert-0, cert-1 and
            // cert-2. A non-X.509 certificate is still stored and counted, but it is left out of
            // the returned list.
            final String name = "cert-" + i++;
            ks.setCertificateEntry(name, crt);

            if (crt instanceof X509Certificate) {
                certsAdded.add(toCertificateInfo(name, (X509Certificate) crt));
            } else {
                log.error("Invalid certificate type: " + crt.getClass());
            }
        }

        saveKeystore(ks);

        log.debug(i + " certificates added");

        return certsAdded;
    }

    private void saveKeystore(KeyStore ks) throws GeneralSecurityException, IOException {
        final File trustStoreFile = new File(truststoreConfig.getKeystoreFile());

        try (OutputStream out = new FileOutputStream(trustStoreFile)) {
            // FileOutputStream truncates the file, so its previous entries are replaced. The store
            // is protected with the configured password.
            ks.store(out, truststoreConfig.getKeystorePass());
        }

        PathUtils.setOwnerRW(trustStoreFile.toPath(), log);
    }

    private CertificateInfo toCertificateInfo(String alias, X509Certificate cert) {
        final CertificateInfo info = new CertificateInfo();
        info.setAlias(alias);
        info.setSubjectDN(cert.getSubjectX500Principal().toString());
        info.setIssuerDN(cert.getIssuerX500Principal().toString());
        info.setNotBefore(cert.getNotBefore());
        info.setNotAfter(cert.getNotAfter());
        info.setSha1(sha1(cert));
        return info;
    }

    /**
     * Returns "na" when the hash fails, so one bad certificate cannot abort a listing or an
     * import.
     */
    private String sha1(Certificate cert) {
        try {
            return SSLUtils.sha1(cert);
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            log.warn("X509 certificate sha-1 failed", e);
            return "na";
        }
    }
}
