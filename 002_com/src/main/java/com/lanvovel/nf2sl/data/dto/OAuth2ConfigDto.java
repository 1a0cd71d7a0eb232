/*
 * Holds one OAuth2 client registration: its key, enabled flag, client id, encrypted client secret
 * and issuer URI, with plain accessors.
 */
package com.lanvovel.nf2sl.data.dto;

/**
 * OAuth2 client registration, keyed by its registration id (e.g. "okta"). The client secret is
 * kept encrypted.
 */
public class OAuth2ConfigDto {

    private String registrationId;
    /**
     * Defaults to false, so a new registration is disabled until set.
     */
    private boolean enabled;
    private String clientId;
    private String clientSecret;
    /**
     * Kept as a plain string; nothing here checks it.
     */
    private String issuerUri;

    public String getRegistrationId() {
        return registrationId;
    }

    public void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getIssuerUri() {
        return issuerUri;
    }

    public void setIssuerUri(String issuerUri) {
        this.issuerUri = issuerUri;
    }
}
