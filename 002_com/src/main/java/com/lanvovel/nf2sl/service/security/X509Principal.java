/*
 * Holds the e-mail address and user principal name taken from a client certificate. getName
 * prefers the e-mail and falls back to the UPN when the e-mail is null or empty.
 */
package com.lanvovel.nf2sl.service.security;

import java.security.Principal;

import org.apache.commons.lang.StringUtils;

/**
 * X509 certificate principal
 */
public class X509Principal implements Principal {
    private final String email;
    private final String userPrincipalName;

    public X509Principal(String email, String upn) {
        this.email = email;
        this.userPrincipalName = upn;
    }

    public String getEmail() {
        return email;
    }

    public String getUserPrincipalName() {
        return userPrincipalName;
    }

    @Override
    public String getName() {
        // When the e-mail is null or empty, the UPN is returned as is, which may itself be null.
        return StringUtils.isNotEmpty(email) ? email : userPrincipalName;
    }

    @Override
    public String toString() {
        return "{email='" + email + '\'' +
                ", UPN='" + userPrincipalName + '\'' +
                '}';
    }
}
