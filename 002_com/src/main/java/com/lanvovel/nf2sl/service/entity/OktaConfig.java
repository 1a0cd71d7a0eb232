/*
 * Holds the OAuth2 client settings for single sign-on: an enabled flag, client id, client secret
 * and issuer URI, with getters and setters for each. copy() gives callers their own instance to
 * change.
 */
package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Okta single sign-on settings (the "okta" OAuth2 registration).
 */
@XmlRootElement(name = "oktaConfig")
@XmlType(name = "oktaConfig")
public class OktaConfig {

    private boolean enabled;
    private String clientId;
    private String clientSecret;
    private String issuerUri;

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

    /**
     * Copies field by field. The three Strings are immutable, so a setter called on the copy never
     * changes the original, and the other way round.
     */
    public OktaConfig copy() {
        OktaConfig c = new OktaConfig();
        c.enabled = enabled;
        c.clientId = clientId;
        c.clientSecret = clientSecret;
        c.issuerUri = issuerUri;
        return c;
    }
}
