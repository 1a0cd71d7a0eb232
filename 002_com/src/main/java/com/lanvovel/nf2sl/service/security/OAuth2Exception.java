package com.lanvovel.nf2sl.service.security;

import org.springframework.security.core.AuthenticationException;

/**
 * An OAuth2 (Okta) login failure carrying the provider's error text as message.
 */
public class OAuth2Exception extends AuthenticationException {

    public OAuth2Exception(String msg, Throwable cause) {
        super(msg, cause);
    }
}
