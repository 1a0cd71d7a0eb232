package com.lanvovel.nf2sl.service.central;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvovel.client.INfiClient;
import com.lanvovel.client.NfiClient;
import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;

import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.Test;

/**
 * A peer (a second launcher in its own JVM) sends its heartbeat to the central (this JVM's launcher) through the
 * client stand-in, downloads the archive assigned to its pool and imports it; the central's export and preview.
 */
class PeerCentralSyncJobTest {

    private static final String NODE = "/nfirapi/admin/node/nfo_central/";

    @Test
    void peerImportsTheArchiveOfItsPool() throws Exception {
        Launcher central = Launcher.get();
        Http admin = Http.admin();
        String token = "j22-" + System.nanoTime(), tag = "j22" + System.nanoTime();
        ok(admin.send("POST", NODE + "config",
                "{\"userLoginName\":\"nfo_central\",\"mode\":\"CENTRAL\",\"token\":\"" + token + "\"}"));
        Path log = Files.createTempFile(central.home.getParent(), "peer-", ".log");
        Process peer = new ProcessBuilder(List.of(ProcessHandle.current().info().command().orElseThrow(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-Dnfi.central.pushIntervalMs=2000", "-cp", System.getProperty("java.class.path"),
                Launcher.class.getName())).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        int pool = -1;
        try {
            INfiClient node = client(central.uri(""), "nfo_central", token);
            try (Response preview = node.getResource("/nfirapi/central/internal/config-preview").request().get()) {
                assertTrue(preview.readEntity(String.class).contains("Mode: Central"));
            }
            try (Response export = node.getResource("/nfirapi/central/internal/config-export").request().get()) {
                assertEquals("PK", new String(export.readEntity(byte[].class), 0, 2, ISO_8859_1), "a zip");
            }
            ok(admin.send("POST", NODE + "config-archives/" + tag, null));

            URI peerUri = URI.create(waitFor(log, Pattern.compile("nfirapi ready at (http://\\S+)/nfirapi/")));
            // nfi.uuidFile of the peer's home
            Path peerUuidFile = Path.of(waitFor(log, Pattern.compile("nfirapi ready at \\S+ home (\\S+)")),
                    "server/nfo_uuid");
            try (Response saved = client(peerUri, "admin", "changeme").getResource(NODE + "config")
                    .request("application/json").post(Entity.json("{\"userLoginName\":\"nfo_central\",\"mode\":\"PEER\","
                            + "\"name\":\"j22-peer\",\"url\":\"" + central.uri("") + "\",\"token\":\"" + token + "\"}"))) {
                assertEquals(200, saved.getStatus(), () -> saved.readEntity(String.class));
            }
            await(() -> peers(admin).contains("\"name\":\"j22-peer\""));
            String uuid = Http.json(admin.get(NODE + "peers")).path("items").findValues("peer").stream()
                    .filter(p -> "j22-peer".equals(p.path("name").asText())).findFirst().orElseThrow()
                    .path("uuid").asText();
            pool = Http.json(ok(admin.send("POST", NODE + "lb/pools", "{\"name\":\"j22-pool\",\"configTag\":\"" + tag
                    + "\",\"peers\":[{\"peerUuid\":\"" + uuid + "\",\"weight\":1}]}"))).path("id").asInt();
            // the heartbeat's answer names the tag: the peer downloads the archive and imports it; its restart that
            // follows (initApp) stops at the licence check, as the program's own start does
            waitFor(log, Pattern.compile("(Peer config apply result saved: tag=" + tag + ", success=true)"));
            assertEquals(uuid, Files.readString(peerUuidFile).trim(), "the peer keeps its own uuid");
        } finally {
            peer.destroy();
            peer.waitFor(60, TimeUnit.SECONDS);
            if (pool >= 0) {
                admin.send("DELETE", NODE + "lb/pools/" + pool, null);
            }
            admin.send("POST", NODE + "config", "{\"userLoginName\":\"nfo_central\",\"mode\":\"STANDALONE\"}");
        }
    }

    private static INfiClient client(URI uri, String user, String password) {
        INfiClient client = new NfiClient(new ClientConfig(uri, user, password, null, null, false));
        client.login();
        return client;
    }

    private static String peers(Http admin) {
        try {
            return admin.get(NODE + "peers").body();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120); !condition.getAsBoolean(); ) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(500);
        }
    }

    private static String waitFor(Path log, Pattern line) throws Exception {
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(180); System.nanoTime() < end; Thread.sleep(500)) {
            Matcher m = line.matcher(Files.readString(log, ISO_8859_1));
            if (m.find()) {
                return m.group(1);
            }
        }
        throw new AssertionError("the peer did not start, see " + log);
    }

    private static HttpResponse<String> ok(HttpResponse<String> response) {
        assertEquals(2, response.statusCode() / 100, response::body);
        return response;
    }
}
