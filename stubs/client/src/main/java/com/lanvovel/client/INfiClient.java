package com.lanvovel.client;

import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

/**
 * Stand-in for the REST client of another node's API (this same web application).
 */
public interface INfiClient {

    void login();

    void logout();

    boolean isLoggedIn();

    /**
     * The resource at path (e.g. "/nfirapi/license") below the node's base URI.
     */
    WebTarget getResource(String path);

    boolean isLoginRedirect(Response response);

    void addFilter(ClientRequestFilter filter);
}
