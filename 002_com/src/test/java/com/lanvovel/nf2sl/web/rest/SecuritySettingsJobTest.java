/*
 * Tests two admin settings endpoints against the running application. The directory test saves
 * servers and a service account, checks that passwords come back masked and are stored changed,
 * that the mask keeps the stored value, that bad filters and masked new passwords are refused, and
 * that admin login can be disabled only while another method stays on; a finally block switches
 * everything off again. The sign-on test serves a discovery document from a local HttpServer,
 * registers a client against it and follows the login redirect.
 */
package com.lanvovel.nf2sl.web.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.data.dao.IUserDao;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** AD / X.509 settings and Okta single sign-on. */
class SecuritySettingsJobTest {

    /**
     * The form in which stored secrets are returned, and which, when sent back, means keep the
     * stored value.
     */
    private static final String MASK = "**********";

    @Test
    void adServersAndAccountsAreValidatedAndPasswordsMasked() throws Exception {
        Http admin = Http.admin();
        // servers at addresses of this machine (none answers), so no SRV lookup of their domains
        String server = "{\"domain\":\"corp.example.org\",\"userGroup\":\"ops\",\"timeout\":5,"
                + "\"address\":{\"host\":\"127.0.0.1\",\"port\":9},"
                + "\"searchFilter\":\"(&(objectClass=person)(cn=${userName}))\"}";
        String account = "{\"domain\":\"example.com\",\"userGroup\":\"x509\",\"timeout\":10,"
                + "\"userDN\":\"cn=svc,dc=example,dc=com\",\"password\":\"Secret1!\"}";
        try {
            // Two servers are sent, the first without a search filter, together with the account;
            // the response itself already masks the password.
            JsonNode saved = Http.json(admin.send("PUT", "/nfirapi/admin/adconfig", "{\"enabled\":true,"
                    + "\"x509Enabled\":true,\"servers\":[{\"domain\":\"example.com\",\"userGroup\":\"admins\","
                    + "\"timeout\":10,\"address\":{\"host\":\"127.0.0.1\",\"port\":389}}," + server + "],"
                    + "\"accounts\":[" + account + "]}"));
            assertEquals(MASK, saved.at("/accounts/0/password").asText(), saved::toString);
            JsonNode conf = Http.json(admin.get("/nfirapi/admin/adconfig"));
            assertTrue(conf.path("x509Enabled").asBoolean(), conf::toString);
            assertEquals(2, conf.path("servers").size(), conf::toString);
            assertEquals(MASK, conf.at("/accounts/0/password").asText(), conf::toString);
            // defaults filled from the domain
            for (JsonNode svr : conf.path("servers")) {
                // Builds the expected search base from the domain: each dot becomes ,dc= and dc=
                // is prefixed, so a domain a.b gives dc=a,dc=b.
                assertEquals(svr.path("domain").asText().replace(".", ",dc=").replaceFirst("^", "dc="),
                        svr.path("searchBase").asText(), svr::toString);
            }
            // The DAO reads what was persisted, so the stored password can be compared outside the
            // masked REST view.
            IUserDao dao = Launcher.get().spring().getBean(IUserDao.class);
            String stored = dao.getADConfig().getAccounts().get(0).getPassword();
            assertNotEquals("Secret1!", stored);

            // the mask keeps the stored password
            String accountBack = conf.at("/accounts/0").toString();
            admin.send("PUT", "/nfirapi/admin/adconfig", "{\"enabled\":true,\"x509Enabled\":true,\"servers\":"
                    + conf.path("servers") + ",\"accounts\":[" + accountBack + "]}");
            assertEquals(stored, dao.getADConfig().getAccounts().get(0).getPassword());

            // Dropping one closing parenthesis from the filter leaves it unbalanced, which is
            // refused with a message naming the field.
            JsonNode badFilter = Http.json(admin.send("PUT", "/nfirapi/admin/adconfig", "{\"enabled\":true,"
                    + "\"servers\":[" + server.replace("))\"", ")\"") + "]}"));
            assertEquals("Search Filter: parentheses not balanced", badFilter.path("message").asText(),
                    badFilter::toString);
            // A new account sent with the mask as password has no stored value to keep, so it is
            // refused; the server count afterwards shows the refused requests changed nothing.
            JsonNode newMasked = Http.json(admin.send("PUT", "/nfirapi/admin/adconfig",
                    "{\"accounts\":[" + account.replace("Secret1!", MASK) + "]}"));
            assertEquals("Invalid service account password, please enter it again",
                    newMasked.path("message").asText(), newMasked::toString);
            assertEquals(2, Http.json(admin.get("/nfirapi/admin/adconfig")).path("servers").size());
            // admin can be disabled while another login method is left, and only then
            admin.send("PUT", "/nfirapi/admin/adconfig", "{\"enabled\":true,\"x509Enabled\":true,\"adminDisabled\":true}");
            // A fresh client logging in as admin is redirected to /login?error, so the disable
            // took effect.
            assertEquals("/login?error", new Http(Launcher.get()).login("admin", "changeme").headers()
                    .firstValue("Location").orElse(""));
            // Clearing servers and accounts while asking to disable admin leaves no other login
            // method, so adminDisabled comes back false and the following Http.admin() call can
            // log in again.
            assertEquals(false, Http.json(admin.send("PUT", "/nfirapi/admin/adconfig", "{\"adminDisabled\":true,"
                    + "\"servers\":[],\"accounts\":[]}")).path("adminDisabled").asBoolean());
            Http.admin();
        } finally {
            // Runs even on failure so that later tests start with directory and certificate login
            // off.
            admin.send("PUT", "/nfirapi/admin/adconfig",
                    "{\"enabled\":false,\"x509Enabled\":false,\"servers\":[],\"accounts\":[]}");
        }
    }

    @Test
    void oktaRegistersFromTheIssuerWithTheStoredSecret() throws Exception {
        // the issuer's OpenID discovery document, on this machine
        HttpServer issuer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String uri = "http://127.0.0.1:" + issuer.getAddress().getPort();
        // The handler answers every request on this path with the same fixed JSON, placing the
        // authorize, token and key endpoints under the same base.
        issuer.createContext("/.well-known/openid-configuration", exchange -> {
            byte[] body = ("{\"issuer\":\"" + uri + "\",\"authorization_endpoint\":\"" + uri + "/authorize\","
                    + "\"token_endpoint\":\"" + uri + "/token\",\"jwks_uri\":\"" + uri + "/keys\","
                    + "\"subject_types_supported\":[\"public\"],\"response_types_supported\":[\"code\"],"
                    + "\"id_token_signing_alg_values_supported\":[\"RS256\"]}").getBytes(UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        issuer.start();
        Http admin = Http.admin();
        try {
            // The first save is disabled and stores the secret; the second enables sign-on sending
            // only the mask, so registration must use the stored secret.
            JsonNode off = Http.json(admin.send("POST", "/nfirapi/admin/okta",
                    "{\"enabled\":false,\"clientId\":\"joba-client\",\"clientSecret\":\"s3cret\",\"issuerUri\":\"" + uri + "\"}"));
            assertEquals(MASK, off.path("clientSecret").asText(), off::toString);
            JsonNode on = Http.json(admin.send("POST", "/nfirapi/admin/okta",
                    "{\"enabled\":true,\"clientId\":\"joba-client\",\"clientSecret\":\"" + MASK + "\",\"issuerUri\":\"" + uri + "\"}"));
            assertTrue(on.path("enabled").asBoolean(), on::toString);
            assertEquals(MASK, Http.json(admin.get("/nfirapi/admin/okta")).path("clientSecret").asText());

            // An unauthenticated client asking for the okta authorization path is redirected to
            // the issuer's authorize endpoint with the configured client id.
            HttpResponse<String> sso = new Http(Launcher.get()).get("/oauth2/authorization/okta");
            String target = sso.headers().firstValue("Location").orElse("");
            assertTrue(target.startsWith(uri + "/authorize?") && target.contains("client_id=joba-client"), target);

            // An issuer path with no discovery document makes enabling fail with a message
            // starting Unable to resolve Configuration.
            JsonNode unreachable = Http.json(admin.send("POST", "/nfirapi/admin/okta",
                    "{\"enabled\":true,\"clientId\":\"joba-client\",\"clientSecret\":\"s3cret\",\"issuerUri\":\"" + uri + "/none\"}"));
            assertTrue(unreachable.path("message").asText().startsWith("Unable to resolve Configuration"),
                    unreachable::toString);
        } finally {
            // Sign-on is disabled before the local server stops, so no enabled registration
            // outlives it.
            admin.send("POST", "/nfirapi/admin/okta", "{\"enabled\":false}");
            issuer.stop(0);
        }
    }
}
