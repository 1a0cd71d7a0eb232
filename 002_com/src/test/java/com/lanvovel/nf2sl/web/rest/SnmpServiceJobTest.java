/*
 * Tests the SNMP service REST endpoints against a running server. The first test starts a real
 * snmpd on a free loopback UDP port with a v2c community and a v3 user, creates matching
 * credentials, and uses them for snmpget and snmpwalk before checking device group and trap input
 * CRUD. The second writes MIB files straight into the server's mibs directory, uploads others, and
 * checks the compiled OID forest, which only works while EngineStandIn is connected. The static
 * helpers forest and assertError are shared with SnmpOidSetJobTest; find and names look items up
 * in the "items" array that the list endpoints return.
 */
package com.lanvovel.nf2sl.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.EngineStandIn;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;

import java.io.ByteArrayInputStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

/** SNMP service: MIB files, system MIBs, credentials, device groups, traps, snmpget/snmpwalk against snmpd. */
class SnmpServiceJobTest {

    /**
     * Ends in a slash so each call only appends its resource name.
     */
    private static final String SVC = "/nfirapi/services/snmp_service/";

    @Test
    void credentialsGroupsTrapsAndRequestsToAnAgent() throws Exception {
        Http admin = Http.admin();
        int port;
        // Port 0 lets the OS pick a free loopback port; the socket is closed at once so snmpd can
        // bind that port.
        try (DatagramSocket s = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        // Created under the launcher home so the agent's config, log and pid files stay with the
        // test run.
        Path dir = Files.createTempDirectory(Launcher.get().home, "snmpd");
        // The community and the v3 user with SHA and AES secrets match the credentials posted
        // below; sysName is the value the get and walk responses are checked for.
        Files.writeString(dir.resolve("snmpd.conf"), "[snmp] persistentDir " + dir + "\nagentAddress udp:127.0.0.1:"
                + port + "\nrocommunity jobF-community 127.0.0.1\nsysName nfi-test-agent\n"
                + "createUser jobFuser SHA jobFauthpass AES jobFprivpass\nrouser jobFuser authpriv\n");
        // -f keeps snmpd in the foreground so the started Process is the agent itself and destroy
        // stops it; -C with -c reads only the config written above.
        ProcessBuilder snmpd = new ProcessBuilder("/usr/sbin/snmpd", "-f", "-C", "-c", dir + "/snmpd.conf",
                "-Lf", dir + "/snmpd.log", "-p", dir + "/snmpd.pid");
        snmpd.environment().put("MIBS", "");
        Process agent = snmpd.start();
        // The agent is destroyed in finally even when an assertion fails, so no snmpd outlives the
        // test.
        try {
            String v2 = "{\"name\":\"jobF v2c\",\"version\":1,\"community\":\"jobF-community\"}";
            assertEquals(201, admin.send("POST", SVC + "credentials", v2).statusCode());
            assertEquals(201, admin.send("POST", SVC + "credentials", "{\"name\":\"jobF v3\",\"version\":3,"
                    + "\"securityModel\":\"USM\",\"securityLevel\":\"authPriv\",\"userName\":\"jobFuser\","
                    + "\"authProtocol\":\"SHA\",\"authPassword\":\"jobFauthpass\",\"privacyProtocol\":\"AES128\","
                    + "\"privacyPassword\":\"jobFprivpass\"}").statusCode());
            // A blank name counts as a missing credential ID.
            assertError(admin.send("POST", SVC + "credentials", "{\"name\":\" \",\"version\":1}"),
                    "SNMP Credentials ID is a required field");
            // Posting the same v2c body a second time hits the duplicate check on the name.
            assertError(admin.send("POST", SVC + "credentials", v2), "SNMP Credentials duplicate IDs: jobF v2c");
            assertTrue(admin.get("/nfirapi/messages").body().contains("SNMP credentials jobF v2c saved"));
            JsonNode v3 = find(Http.json(admin.get(SVC + "credentials")), "jobF v3");
            // Stored passwords come back masked in the list.
            assertEquals("**********", v3.path("authPassword").asText(), v3::toString);

            // Shared request prefix; each call closes the object with its own credName and
            // optional oids.
            String request = "{\"address\":\"127.0.0.1\",\"port\":" + port + ",\"timeout\":1000,\"retries\":3,";
            JsonNode get = Http.json(admin.send("POST", SVC + "snmpget", request + "\"credName\":\"jobF v2c\"}"));
            // Without an "oids" list the get returns three values, one of them the sysName from
            // the agent config.
            assertEquals(3, get.path("oidCount").asInt(), get::toString);
            assertTrue(get.path("text").asText().contains("1.3.6.1.2.1.1.5.0 OctetString: nfi-test-agent"), get::toString);
            // A walk of the system subtree over the v3 user returns more values than the plain
            // get.
            JsonNode walk = Http.json(admin.send("POST", SVC + "snmpwalk",
                    request + "\"credName\":\"jobF v3\",\"oids\":[\"1.3.6.1.2.1.1\"]}"));
            assertTrue(walk.path("oidCount").asInt() > 3 && walk.path("text").asText().contains("nfi-test-agent"),
                    walk::toString);
            assertError(admin.send("POST", SVC + "snmpget", request + "\"credName\":\"jobF none\"}"),
                    "SNMP Credentials \"jobF none\" not found");

            // a renamed credential keeps its stored passwords (sent back masked)
            String renamed = v3.toString().replace("\"jobF v3\"", "\"jobF v3b\"");
            // The credential is addressed by the hash from the list, and the body is that list
            // entry with only its name changed.
            assertEquals(200, admin.send("PUT", SVC + "credentials/" + v3.path("hash").asText(), renamed).statusCode());
            get = Http.json(admin.send("POST", SVC + "snmpget", request + "\"credName\":\"jobF v3b\"}"));
            assertTrue(get.path("text").asText().contains("nfi-test-agent"), get::toString);
            // Hashes are read again from the list, so cleanup uses whatever the server holds after
            // the rename.
            for (String name : List.of("jobF v2c", "jobF v3b")) {
                String hash = find(Http.json(admin.get(SVC + "credentials")), name).path("hash").asText();
                assertEquals(204, admin.send("DELETE", SVC + "credentials/" + hash, null).statusCode());
            }
        } finally {
            agent.destroy();
        }

        // Creating a group answers 204, not 201 as credentials do.
        for (String group : List.of("jobF core", "jobF edge")) {
            assertEquals(204, admin.send("POST", SVC + "groups", "{\"name\":\"" + group + "\"}").statusCode());
        }
        assertError(admin.send("POST", SVC + "groups", "{\"name\":\"a;b\"}"),
                "Invalid character: Group names cannot include semicolons (;)");
        String id = find(Http.json(admin.get(SVC + "groups")), "jobF edge").path("id").asText();
        // A group's id is the URL-safe Base64 of its name.
        assertEquals(Base64.getUrlEncoder().encodeToString("jobF edge".getBytes(StandardCharsets.UTF_8)), id);
        assertEquals(204, admin.send("DELETE", SVC + "groups/" + id, null).statusCode());
        assertEquals(List.of("jobF core"), names(Http.json(admin.get(SVC + "groups")), "jobF "));

        for (int p : new int[] {16299, 16298}) {
            assertEquals(204, admin.send("POST", SVC + "traps",
                    "{\"port\":" + p + ",\"description\":\"jobF " + p + "\",\"enabled\":true}").statusCode());
        }
        // Port 0 is refused as a trap input port.
        assertError(admin.send("POST", SVC + "traps", "{\"port\":0,\"description\":\"jobF\"}"),
                "Invalid SNMP Trap Input port: 0");
        JsonNode trap = find(Http.json(admin.get(SVC + "traps")), "jobF 16299", "description");
        // A trap is addressed by version and id, which makes the path carry the version seen when
        // it was read.
        String path = SVC + "traps/" + trap.path("version").asLong() + "/" + trap.path("id").asInt();
        assertEquals(204, admin.send("PUT", path, trap.toString().replace("true", "false")).statusCode());
        // The PUT changed the version, so deleting with the old path is refused as a concurrent
        // modification.
        assertError(admin.send("DELETE", path, null), "SNMP Trap Inputs concurrent modification");
        // Reading the trap again gives the new version for the delete that follows.
        trap = find(Http.json(admin.get(SVC + "traps")), "jobF 16299", "description");
        assertEquals(false, trap.path("enabled").asBoolean(), trap::toString);
        assertEquals(204, admin.send("DELETE", SVC + "traps/" + trap.path("version").asLong() + "/"
                + trap.path("id").asInt(), null).statusCode());
        assertEquals(List.of("jobF 16298"), names(Http.json(admin.get(SVC + "traps")), "jobF ", "description"));
    }

    @Test
    void mibFiles() throws Exception {
        Http admin = Http.admin();
        Path home = Launcher.get().home;
        // the engine's own MIBs: the part of the SMI that the test MIBs import, and two modules
        for (String mib : List.of("SNMPv2-SMI", "NFI-TEST-MIB", "NFI-TEST2-MIB")) {
            // Files written to server/mibs show up as system MIBs; SNMPv2-SMI is filtered out
            // below by the "NFI-TEST" prefix.
            Files.write(home.resolve("server/mibs/" + mib + ".txt"), mib(mib));
        }
        JsonNode system = Http.json(admin.get(SVC + "system_mibs"));
        assertEquals(List.of("NFI-TEST-MIB", "NFI-TEST2-MIB"), names(system, "NFI-TEST"), system::toString);
        assertTrue(find(system, "NFI-TEST2-MIB").path("lastUpdated").asText().startsWith("2024-02-01"),
                system::toString);
        // Without the system copy removed, nfiTest2 nodes would stay in the forest after the
        // uploaded copy is deleted, and the final forest check would fail.
        Files.delete(home.resolve("server/mibs/NFI-TEST2-MIB.txt"));

        // uploads, enabling and deleting recompile the OID forest, which the flow engine delivers: while it is not
        // connected they are refused and nothing is kept
        assertError(admin.upload(SVC + "mibs", "file", "jobF-NFI-TEST2-MIB", mib("NFI-TEST2-MIB")),
                "NFO server is not started, SNMP OIDs can't be requested.");
        // A refused upload leaves no file in the mibs directory.
        assertTrue(Files.notExists(home.resolve("mibs/jobF-NFI-TEST2-MIB")));

        // Connects before the uploads; the finally block stops the server so the engine is
        // disconnected even when an assertion fails.
        EngineStandIn.connect("");
        try {
            // Both files go in one multipart request, in insertion order.
            Map<String, byte[]> files = new LinkedHashMap<>();
            files.put("jobF-NFI-TEST-MIB", mib("NFI-TEST-MIB"));
            files.put("jobF-NFI-TEST2-MIB", mib("NFI-TEST2-MIB"));
            assertEquals(204, admin.upload(SVC + "mibs", "file", files).statusCode());
            // A file name containing "../" is refused.
            assertError(admin.upload(SVC + "mibs", "file", "../jobF-MIB", mib("NFI-TEST-MIB")),
                    "Invalid MIB file name: ../jobF-MIB");
            // scalars end in .0, table columns don't; sibling 20 is no child of sibling 2
            List<String> oids = oids(admin);
            assertTrue(oids.containsAll(List.of("1.3.6.1.4.1.99991.1.2.0 nfiTestLoad",
                    "1.3.6.1.4.1.99991.1.20.0 nfiTestLoadPeak", "1.3.6.1.4.1.99992.1.2.0 nfiTest2Load",
                    "1.3.6.1.4.1.99992.1.3.1.1 nfiTest2PortIndex")), oids::toString);

            JsonNode mibs = Http.json(admin.get(SVC + "mibs"));
            assertEquals(List.of("jobF-NFI-TEST-MIB", "jobF-NFI-TEST2-MIB"), names(mibs, "jobF-", "fileName"));
            long mibId = find(mibs, "jobF-NFI-TEST2-MIB", "fileName").path("id").asLong();
            assertEquals(204, admin.send("PATCH", SVC + "mibs/" + mibId, "{\"enabled\":false}").statusCode());
            JsonNode one = Http.json(admin.get(SVC + "mibs/" + mibId));
            assertEquals(false, one.path("enabled").asBoolean(), one::toString);
            // An unknown MIB id answers 404.
            assertEquals(404, admin.get(SVC + "mibs/987654").statusCode());
            assertEquals(204, admin.send("DELETE", SVC + "mibs/" + mibId, null).statusCode());
            // Deleting a MIB also removes its file from the home mibs directory.
            assertTrue(Files.notExists(home.resolve("mibs/jobF-NFI-TEST2-MIB")));
            oids = oids(admin);
            assertTrue(oids.contains("1.3.6.1.4.1.99991.1.2.0 nfiTestLoad")
                    && oids.stream().noneMatch(o -> o.contains("nfiTest2")), oids::toString);
        } finally {
            admin.send("POST", "/nfirapi/server/control/stop", null);
        }

        List<String> zipped = new ArrayList<>();
        // The zip export still works after the engine is stopped.
        HttpResponse<byte[]> zip = admin.getBytes(SVC + "mibs", "Accept", "application/zip");
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().startsWith("jobF-")) {
                    zipped.add(e.getName());
                    // Each kept entry must hold the MIB text, not an empty or truncated file.
                    assertTrue(in.readAllBytes().length > 500);
                }
            }
        }
        // Only the first upload is left, since the second was deleted above.
        assertEquals(List.of("jobF-NFI-TEST-MIB"), zipped);
    }

    private byte[] mib(String name) throws Exception {
        // Reads the test resource /mibs/<name>.txt.
        return getClass().getResourceAsStream("/mibs/" + name + ".txt").readAllBytes();
    }

    /** The OID forest without an OID set: "oid name" of each node. */
    private static List<String> oids(Http admin) throws Exception {
        // Set id 0 asks for the forest without a set.
        return forest(admin, "/nfirapi/rulemodules/10103/snmpOidSets/0/forest").stream()
                .map(n -> n.path("oid").asText() + " " + n.path("name").asText()).toList();
    }

    /** Every node of an OID forest, roots first. */
    static List<JsonNode> forest(Http admin, String path) throws Exception {
        // Breadth-first flattening: children are appended while the index walks the list, so roots
        // A, B with A's child C give A, B, C, and C's children follow later.
        List<JsonNode> nodes = new ArrayList<>();
        Http.json(admin.get(path)).path("items").forEach(nodes::add);
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).path("children").forEach(nodes::add);
        }
        return nodes;
    }

    static void assertError(HttpResponse<String> response, String message) throws Exception {
        // The body is parsed as JSON to find "message"; the failure text shows status and raw
        // body.
        assertTrue(response.statusCode() >= 400 && Http.json(response).path("message").asText().contains(message),
                () -> response.statusCode() + " " + response.body());
    }

    private static JsonNode find(JsonNode list, String name) {
        return find(list, name, "name");
    }

    private static JsonNode find(JsonNode list, String value, String field) {
        for (JsonNode item : list.path("items")) {
            if (value.equals(item.path(field).asText())) {
                return item;
            }
        }
        // Fails the test rather than returning null, printing the whole list.
        throw new AssertionError(value + " not in " + list);
    }

    private static List<String> names(JsonNode list, String prefix) {
        return names(list, prefix, "name");
    }

    private static List<String> names(JsonNode list, String prefix, String field) {
        List<String> names = new ArrayList<>();
        list.path("items").forEach(i -> names.add(i.path(field).asText()));
        // Keeps only names with the prefix and sorts them, so leftovers from other tests and list
        // order don't matter.
        return names.stream().filter(n -> n.startsWith(prefix)).sorted().toList();
    }
}
