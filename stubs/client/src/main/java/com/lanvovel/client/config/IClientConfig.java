package com.lanvovel.client.config;

import java.net.URI;

/**
 * Stand-in for the REST client's settings: the other node's base URI, the login and the trust
 * store of its certificate.
 */
public interface IClientConfig {

    URI uri();

    String user();

    String token();

    X509Configuration truststore();

    boolean verifyHostname();
}
