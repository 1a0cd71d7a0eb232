/*
 * Mutable bean that JAXB maps to the licenseManager element through its getter and setter pairs,
 * with copy() producing a separate instance holding the same values.
 */
package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Licence-manager settings of this node: whether it is the licence manager, whether it reports
 * its own usage as a peer, and the manager's URL and access token.
 */
@XmlRootElement(name = "licenseManager")
@XmlType(name = "licenseManager")
public class LicenseManager {

    private String nfoUuid;
    private boolean licenseManagerRole;
    private boolean peerRole;
    private String url;
    private String token;
    /**
     * Nothing here derives tokenHash from token or checks that they match, so callers that change
     * one must update the other themselves.
     */
    private String tokenHash;

    public String getNfoUuid() {
        return nfoUuid;
    }

    public void setNfoUuid(String nfoUuid) {
        this.nfoUuid = nfoUuid;
    }

    public boolean isLicenseManagerRole() {
        return licenseManagerRole;
    }

    public void setLicenseManagerRole(boolean licenseManagerRole) {
        this.licenseManagerRole = licenseManagerRole;
    }

    public boolean isPeerRole() {
        return peerRole;
    }

    public void setPeerRole(boolean peerRole) {
        this.peerRole = peerRole;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTokenHash() {
        return tokenHash;
    }

    public void setTokenHash(String tokenHash) {
        this.tokenHash = tokenHash;
    }

    /**
     * Copies every field one by one; the strings are immutable and shared, so calling a setter on
     * either object afterwards leaves the other unchanged.
     */
    public LicenseManager copy() {
        LicenseManager c = new LicenseManager();
        // Fields are assigned directly rather than through the setters, so any logic later added
        // to a setter is bypassed here.
        c.nfoUuid = nfoUuid;
        c.licenseManagerRole = licenseManagerRole;
        c.peerRole = peerRole;
        c.url = url;
        c.token = token;
        c.tokenHash = tokenHash;
        return c;
    }
}
