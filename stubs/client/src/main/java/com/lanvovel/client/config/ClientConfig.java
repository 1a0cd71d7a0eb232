package com.lanvovel.client.config;

import java.net.URI;

/**
 * Stand-in for the REST client's settings. The keystore (a client certificate) is taken but not
 * used: the login is the user and token.
 */
public record ClientConfig(URI uri, String user, String token, X509Configuration keystore,
                           X509Configuration truststore, boolean verifyHostname) implements IClientConfig {

    @Override
    public String toString() {
        return user + "@" + uri;
    }
}
