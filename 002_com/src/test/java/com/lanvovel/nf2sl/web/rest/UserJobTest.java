/*
 * Drives the running application over HTTP to check form login, the current user's own resource,
 * password changes, logout and access tokens for a machine user. The first test writes its own
 * admin user straight through the DAO, then logs in and PATCHes that user through one Http
 * instance, so every later call in it runs as that logged-in user. The second test has the shared
 * admin client issue tokens for the user named updater and logs in with them from a fresh client.
 * Within each test the steps must keep their order, because each one changes server state that the
 * next one checks.
 */
package com.lanvovel.nf2sl.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.data.dao.IUserDao;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.service.entity.User;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/** Form login and logout, the current user and its password, machine-user tokens. */
class UserJobTest {

    /**
     * Returns the redirect target from the Location header, or an empty string when there is none,
     * so a missing redirect fails the assertEquals checks as a plain mismatch rather than an
     * exception.
     */
    private static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse("");
    }

    @Test
    void profilePasswordChangeAndLogout() throws Exception {
        // an admin of its own, so the shared admin keeps its password
        ApplicationContext spring = Launcher.get().spring();
        // The nanoTime suffix gives each run its own login name, so repeated runs never reuse one.
        String name = "joba-" + System.nanoTime();
        // The write runs inside a transaction template, which commits on return, before the HTTP
        // login below looks the user up; the password is stored encoded with the passwordEncoder
        // bean so form login can match First#Pass1.
        new TransactionTemplate(spring.getBean(PlatformTransactionManager.class)).executeWithoutResult(tx -> {
            User user = new User();
            user.setLoginName(name);
            user.setRole("ROLE_ADMIN");
            user.setInternal(true);
            user.setPassword(spring.getBean("passwordEncoder", PasswordEncoder.class).encode("First#Pass1"));
            spring.getBean(IUserDao.class).updateUser(user);
        });
        Http http = new Http(Launcher.get());
        // A wrong password redirects to /login?error and the right one to /nfirapi/; the calls
        // below only work because this login succeeded on the same client.
        assertEquals("/login?error", location(http.login(name, "wrong")));
        assertEquals("/nfirapi/", location(http.login(name, "First#Pass1")));

        JsonNode me = Http.json(http.get("/nfirapi/admin/user"));
        assertEquals(name, me.path("loginName").asText(), me::toString);
        // Common start of every PATCH body: the id and login name read back from the server, left
        // open for the fields each request adds.
        String patch = "{\"id\":" + me.path("id").asLong() + ",\"loginName\":\"" + name + "\",";
        // With the correct old password, the new password 'short' is refused, and the error body
        // names PasswordPolicyException in its type field.
        JsonNode weak = Http.json(http.send("PATCH", "/nfirapi/admin/user",
                patch + "\"password\":\"short\",\"oldPassword\":\"First#Pass1\"}"));
        assertEquals("PasswordPolicyException", weak.path("type").asText(), weak::toString);
        // A strong new password with the wrong old password First#Pass2 is refused, so the
        // password is still First#Pass1 for the change further down.
        JsonNode badOld = Http.json(http.send("PATCH", "/nfirapi/admin/user",
                patch + "\"password\":\"Second#Pass2\",\"oldPassword\":\"First#Pass2\"}"));
        assertEquals("Invalid old password", badOld.path("message").asText(), badOld::toString);
        // A PATCH without a password changes only showStartPage; the false value is checked again
        // after the relogin at the end.
        JsonNode flag = Http.json(http.send("PATCH", "/nfirapi/admin/user", patch + "\"showStartPage\":false}"));
        assertEquals(false, flag.path("showStartPage").asBoolean(), flag::toString);
        // The real change returns a textual modifiedDate and a null password field.
        JsonNode changed = Http.json(http.send("PATCH", "/nfirapi/admin/user",
                patch + "\"password\":\"Second#Pass2\",\"oldPassword\":\"First#Pass1\"}"));
        assertTrue(changed.path("modifiedDate").isTextual() && changed.path("password").isNull(), changed::toString);

        // a user with a password and no token yet
        assertTrue(Http.json(http.get("/nfirapi/admin/user/" + name + "/access_token")).path("token").isNull());

        // After logout the user endpoint redirects to /login instead of answering, which shows the
        // session is gone.
        assertTrue(location(http.get("/logout")).endsWith("/login?logout"));
        assertTrue(location(http.get("/nfirapi/admin/user")).endsWith("/login"));
        // The old password now fails and the new one works, and showStartPage stayed false across
        // sessions.
        assertEquals("/login?error", location(http.login(name, "First#Pass1")));
        assertEquals("/nfirapi/", location(http.login(name, "Second#Pass2")));
        assertEquals(false, Http.json(http.get("/nfirapi/admin/user")).path("showStartPage").asBoolean());
    }

    @Test
    void machineUserSignsInWithItsToken() throws Exception {
        Http admin = Http.admin();
        // Two new tokens in a row differ; the second is what the plain access_token endpoint
        // returns, and it is 64 characters long.
        JsonNode first = Http.json(admin.get("/nfirapi/admin/user/updater/access_token/new"));
        JsonNode token = Http.json(admin.get("/nfirapi/admin/user/updater/access_token/new"));
        assertNotEquals(first.path("token").asText(), token.path("token").asText());
        assertEquals(token, Http.json(admin.get("/nfirapi/admin/user/updater/access_token")));
        assertEquals(64, token.path("token").asText().length(), token::toString);

        // A fresh client logs in as updater with a token as its password: the replaced first token
        // is refused and the current one accepted; updater may read the version but gets 403 on
        // the admin user endpoint.
        Http updater = new Http(Launcher.get());
        assertEquals("/login?error", location(updater.login("updater", first.path("token").asText())));
        assertEquals("/nfirapi/", location(updater.login("updater", token.path("token").asText())));
        assertEquals(200, updater.get("/nfirapi/version").statusCode());
        assertEquals(403, updater.get("/nfirapi/admin/user").statusCode());

        // Both failures come back as JSON message fields: the admin user cannot get a token, and
        // an unknown name gives a not-found message.
        assertEquals("Token generation not supported for the user admin",
                Http.json(admin.get("/nfirapi/admin/user/admin/access_token/new")).path("message").asText());
        assertEquals("nobody user not found",
                Http.json(admin.get("/nfirapi/admin/user/nobody/access_token")).path("message").asText());
    }
}
