package com.lanvovel.nf2sl.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** NFO Central: node config, certificates, peers and their errors, config archives, load-balancer pools. */
class NfoCentralJobTest {

    private static final String NODE = "/nfirapi/admin/node/nfo_central/";

    @Test
    void centralNodeManagesPeersArchivesAndPools() throws Exception {
        Http admin = Http.admin();
        String token = "j21-" + System.nanoTime();
        assertError(admin.send("POST", NODE + "config", "{\"userLoginName\":\"bob\",\"mode\":\"CENTRAL\"}"),
                "Invalid username: bob");
        ok(admin.send("POST", NODE + "config",
                "{\"userLoginName\":\"nfo_central\",\"mode\":\"CENTRAL\",\"token\":\"" + token + "\"}"));
        JsonNode config = Http.json(ok(admin.get(NODE + "config")));
        assertEquals("CENTRAL", config.path("mode").asText(), config::toString);
        assertEquals("**********", config.path("token").asText(), config::toString);
        assertEquals(0, Http.json(ok(admin.get(NODE + "certs"))).path("total").asInt());

        try {
            // archives: two made, one read with its preview, one deleted; a malformed tag refused
            String tag1 = "j21a" + System.nanoTime(), tag2 = "j21b" + System.nanoTime();
            ok(admin.send("POST", NODE + "config-archives/" + tag1 + "?description=first", null));
            ok(admin.send("POST", NODE + "config-archives/" + tag2, null));
            assertError(admin.send("POST", NODE + "config-archives/" + tag1, null), "already exists");
            assertError(admin.send("POST", NODE + "config-archives/bad%20tag", null), "Invalid tag");
            String list = ok(admin.get(NODE + "config-archives")).body();
            assertTrue(list.contains(tag1) && list.contains(tag2), list);
            JsonNode archive = Http.json(ok(admin.get(NODE + "config-archives/" + tag1)));
            assertEquals("first", archive.path("description").asText());
            assertTrue(archive.path("preview").asText().contains("Mode: Central"), archive::toString);
            ok(admin.send("DELETE", NODE + "config-archives/" + tag2, null));
            assertError(admin.get(NODE + "config-archives/" + tag2), "Config archive not found");

            // peers: heartbeats as nfo_central; a second peer from the same address replaces the first
            Http node = new Http(Launcher.get());
            assertEquals(302, node.login("nfo_central", token).statusCode());
            String peer1 = "j21-peer1-" + System.nanoTime(), peer2 = "j21-peer2-" + System.nanoTime();
            ok(node.send("POST", "/nfirapi/central/internal/peers", heartbeat(peer1, "e1")));
            assertEquals(1, Http.json(ok(admin.get(NODE + "peers/" + peer1 + "/errors"))).path("total").asInt());
            ok(admin.send("DELETE", NODE + "peers/" + peer1 + "/errors", null));
            assertEquals(0, Http.json(ok(admin.get(NODE + "peers/" + peer1 + "/errors"))).path("total").asInt());
            ok(node.send("POST", "/nfirapi/central/internal/peers", heartbeat(peer2, "e2")));
            String peers = ok(admin.get(NODE + "peers")).body();
            assertTrue(peers.contains(peer2) && !peers.contains(peer1), peers);
            assertError(node.send("POST", "/nfirapi/central/internal/peers", "{}"), "Missing peer payload");

            // pools: two made, one holding the peer with an archive; bad input refused; deleted
            JsonNode pool = Http.json(ok(admin.send("POST", NODE + "lb/pools", "{\"name\":\"j21-pool\",\"configTag\":\""
                    + tag1 + "\",\"peers\":[{\"peerUuid\":\"" + peer2 + "\",\"weight\":5}]}")));
            int id = pool.path("id").asInt();
            JsonNode other = Http.json(ok(admin.send("POST", NODE + "lb/pools", "{\"name\":\"j21-other\"}")));
            assertError(admin.send("POST", NODE + "lb/pools", "{\"name\":\"\"}"), "pool name is a required field");
            assertError(admin.send("PUT", NODE + "lb/pools/" + id, "{\"id\":" + (id + 100) + "}"), "Invalid pool id");
            assertError(admin.send("PUT", NODE + "lb/pools/" + id, "{\"id\":" + id + ",\"peers\":[{\"peerUuid\":\""
                    + peer2 + "\",\"weight\":0}]}"), "Invalid peer weight");
            ok(admin.send("PUT", NODE + "lb/pools/" + id, "{\"id\":" + id + ",\"peers\":[{\"peerUuid\":\""
                    + peer2 + "\",\"weight\":7}]}"));
            String pools = ok(admin.get(NODE + "lb/pools")).body();
            assertTrue(pools.contains("\"weight\":7") && pools.contains("j21-other"), pools);
            assertError(admin.send("DELETE", NODE + "peers/" + peer2, null), "assigned");
            assertError(admin.send("DELETE", NODE + "config-archives/" + tag1, null), "j21-pool");
            ok(admin.send("DELETE", NODE + "lb/pools/" + id, null));
            ok(admin.send("DELETE", NODE + "lb/pools/" + other.path("id").asInt(), null));
            // the pool's background SNMP work may still hold the peer's cached copy for a moment
            HttpResponse<String> deleted = admin.send("DELETE", NODE + "peers/" + peer2, null);
            for (int i = 0; i < 50 && deleted.statusCode() / 100 != 2; i++) {
                Thread.sleep(100);
                deleted = admin.send("DELETE", NODE + "peers/" + peer2, null);
            }
            ok(deleted);
            assertTrue(!ok(admin.get(NODE + "peers")).body().contains(peer2));
        } finally {
            ok(admin.send("POST", NODE + "config", "{\"userLoginName\":\"nfo_central\",\"mode\":\"STANDALONE\"}"));
        }
    }

    private static String heartbeat(String uuid, String errorId) {
        return "{\"peer\":{\"uuid\":\"" + uuid + "\",\"name\":\"" + uuid + "\",\"version\":\"2.9.0\"},"
                + "\"errors\":[{\"id\":\"" + errorId + "\",\"timestamp\":\"2025-01-01 00:00:00,000\","
                + "\"sourceFile\":\"nfc_server.log\",\"message\":\"failure " + errorId + "\"}]}";
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        assertEquals(2, response.statusCode() / 100, response::body);
        return response;
    }

    private static void assertError(HttpResponse<String> response, String message) {
        assertTrue(response.statusCode() >= 400 && response.body().contains(message),
                response.statusCode() + " " + response.body());
    }
}
