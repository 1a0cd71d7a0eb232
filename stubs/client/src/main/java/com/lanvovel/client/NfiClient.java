package com.lanvovel.client;

import com.lanvovel.client.config.IClientConfig;
import com.lanvovel.client.exception.ConnectionException;
import com.lanvovel.client.ssl.SSLUtils;

import java.security.GeneralSecurityException;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientProperties;

/**
 * Stand-in for the REST client of another node's API (this same web application), on the Jersey 2
 * client. It logs in through the application's form login (POST j_username / j_password to
 * {@value #LOGIN_PATH}), keeps the session cookies for the following requests and logs out with
 * POST {@value #LOGOUT_PATH}. Redirects are not followed, so an expired session shows as a
 * redirect to the login (or status 440). The other node's certificate is checked against the
 * configured trust store, or the JVM's when that file does not exist.
 */
public class NfiClient implements INfiClient {

    private static final String LOGIN_PATH = "/login";
    private static final String LOGOUT_PATH = "/logout";

    private final IClientConfig config;
    private final Client client;
    private volatile String cookies;

    public NfiClient(IClientConfig config) {
        this.config = config;
        ClientBuilder builder = ClientBuilder.newBuilder()
                .sslContext(sslContext(config))
                .property(ClientProperties.FOLLOW_REDIRECTS, false);
        if (!config.verifyHostname()) {
            builder.hostnameVerifier((host, session) -> true);
        }
        client = builder.build();
        client.register((ClientRequestFilter) request -> {
            if (cookies != null) {
                request.getHeaders().putSingle(HttpHeaders.COOKIE, cookies);
            }
        });
    }

    /**
     * The client of a peer that has a trust store of its own (already in config).
     */
    public static INfiClient forPeer(IClientConfig config) {
        return new NfiClient(config);
    }

    private static SSLContext sslContext(IClientConfig config) {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(config.truststore() != null ? SSLUtils.readKeyStore(config.truststore()) : null);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Trust store of " + config.uri() + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * A client error status, a redirect to an error page or no session cookie means refused.
     */
    @Override
    public void login() {
        cookies = null;
        Form form = new Form("j_username", config.user()).param("j_password", config.token());
        try (Response resp = getResource(LOGIN_PATH).request().post(Entity.form(form))) {
            String location = resp.getLocation() != null ? resp.getLocation().toString() : "";
            Response.Status.Family family = resp.getStatusInfo().getFamily();
            if ((family != Response.Status.Family.SUCCESSFUL && family != Response.Status.Family.REDIRECTION)
                    || location.contains("error") || resp.getCookies().isEmpty()) {
                throw new ConnectionException("Login to " + config.uri() + " as " + config.user()
                        + " refused: status " + resp.getStatus());
            }
            cookies = resp.getCookies().values().stream()
                    .map(c -> c.getName() + "=" + c.getValue())
                    .collect(Collectors.joining("; "));
        }
    }

    @Override
    public void logout() {
        if (cookies == null) {
            return;
        }
        try {
            getResource(LOGOUT_PATH).request().post(Entity.form(new Form())).close();
        } finally {
            cookies = null;
        }
    }

    @Override
    public boolean isLoggedIn() {
        return cookies != null;
    }

    @Override
    public WebTarget getResource(String path) {
        return client.target(config.uri()).path(path);
    }

    @Override
    public boolean isLoginRedirect(Response response) {
        return response.getStatus() == 440 || response.getStatusInfo().getFamily() == Response.Status.Family.REDIRECTION;
    }

    @Override
    public void addFilter(ClientRequestFilter filter) {
        client.register(filter);
    }
}
