package com.lanvovel.nf2sl.service;

import com.lanvovel.client.config.X509Configuration;
import com.lanvovel.nf2sl.web.entity.CertificateInfo;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.util.List;

import org.springframework.beans.factory.annotation.Required;

/**
 * Represents the service which interacts with NFO Client subsystem as a client.
 * Is used when connecting to NFO Central or as local node.
 *
 */
public interface INfoClientService {

    /**
     * Both setters are marked required, so Spring expects these collaborators to be injected
     * before the certificate methods are called.
     */
    @Required
    void setAppLogService(IApplicationLogService appLogService);

    @Required
    void setTruststoreConfig(X509Configuration truststoreConfig);

    /**
     * <p>Returns the list of trusted certificates imported to the internal NLS cacerts truststore.</p>
     *
     * @return list of trusted certificates
     * @throws KeyStoreException if internal truststore cannot be loaded
     */
    List<CertificateInfo> getTrustedCertificates() throws KeyStoreException;

    /**
     * <p>Reads certificates from input stream and imports them to the internal NLS cacerts truststore.</p>
     *
     * @param data stream with PEM certificates
     * @return the list of trusted certificates
     * @throws GeneralSecurityException if internal truststore is not available or cannot be loaded
     * @throws IOException if any I/O exception occurs
     */
    List<CertificateInfo> importTrustedCertificates(InputStream data) throws GeneralSecurityException, IOException;
}
