/*
 * JAXB-bound holder of a machine user's login name, plain token and verification hash. With FIELD
 * access, all three fields are marshalled directly, even though only the token has a getter.
 */
package com.lanvovel.nf2sl.service.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A machine user's API token with the hash kept for its verification.
 */
@XmlRootElement(name = "accessToken")
@XmlType(name = "accessToken")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessToken {

    private String loginName;
    private String token;
    /**
     * Marshalled with the plain token because FIELD access binds every non-static, non-transient
     * field.
     */
    private String hash;

    public AccessToken() {
    }

    public AccessToken(String loginName, String token, String hash) {
        this.loginName = loginName;
        this.token = token;
        this.hash = hash;
    }

    public String getToken() {
        return token;
    }
}
