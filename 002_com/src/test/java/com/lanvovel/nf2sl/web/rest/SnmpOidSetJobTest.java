/*
 * Exercises the REST endpoints for SNMP OID sets of one rule module end to end against a running
 * server. A module package defining rule 10103 is uploaded first, because every set endpoint lives
 * under that module's path. The single test then takes a set through validation errors, creation
 * by JSON and by YAML import, update, YAML export, zip export, deletion and zip restore. The steps
 * must run in this order, since later ones reuse the set id, the Location path and the zip taken
 * earlier. The helpers build forest items and read back set names and selected forest nodes,
 * keeping only "jobF " names so sets from other tests don't disturb the comparisons.
 */
package com.lanvovel.nf2sl.web.rest;

import static com.lanvovel.nf2sl.launcher.ModulePackage.kron;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchList;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchLists;
import static com.lanvovel.nf2sl.web.rest.SnmpServiceJobTest.assertError;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.ModulePackage;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

/** SNMP OID sets of rule module 10103, installed from a module package. */
class SnmpOidSetJobTest {

    /**
     * The module id in this path is the rule id 10103 declared in the package uploaded by the
     * test.
     */
    private static final String SETS = "/nfirapi/rulemodules/10103/snmpOidSets";

    @Test
    void oidSets() throws Exception {
        Http admin = Http.admin();
        // The package must be accepted with 201 before any OID set call, or the set endpoints have
        // no module to belong to.
        byte[] pkg = new ModulePackage(10100, "SNMP polling").rule(10103, "SNMP Polling", false,
                kron(1, "Poll", 10, 3600, 60) + watchLists(
                        watchList(1, "OID Sets", "10:4:ID", "96:256:Name", "14:4:Interval", "83:256:Group",
                                "94:1023:Rule"),
                        watchList(2, "OID Set Items", "10:4:Set ID", "96:256:Name", "94:256:OID", "4:1:Type")))
                .zip();
        assertEquals(201, admin.upload("/nfirapi/rulesets", "ruleSetFile", "snmp.zip", pkg).statusCode());

        // JSON tail that closes both the forest and the outer set object, so each request body is
        // cpu + ruleExpr + forest. Its aliases "cpu" and "sysDescr" are the only variable names a
        // rule expression may use.
        String forest = ",\"forest\":{\"items\":[" + item("1.3.6.1.4.1.99991.1.2.0", "cpu")
                + "," + item("1.3.6.1.4.1.99991.1.1.0", "sysDescr") + "]}}";
        String cpu = "{\"id\":0,\"name\":\"jobF cpu\",\"deviceGroup\":\"jobF pollers\",\"interval\":60,";
        // The group doesn't exist yet, so a JSON create is refused; the group is created only
        // after this check.
        assertError(admin.send("POST", SETS, cpu + "\"ruleExpr\":\"cpu > 1\"" + forest),
                "Invalid device group: jobF pollers");
        admin.send("POST", "/nfirapi/services/snmp_service/groups", "{\"name\":\"jobF pollers\"}");
        // Group ids in the path are the URL-safe Base64 of the group name, and the name in the
        // body must match it.
        assertError(admin.send("PUT", "/nfirapi/services/snmp_service/groups/" + Base64.getUrlEncoder()
                .encodeToString("jobF pollers".getBytes(UTF_8)), "{\"name\":\"jobF other\"}"),
                "Path parameter and entity group name are different");
        assertError(admin.send("POST", SETS, cpu + "\"ruleExpr\":\"foo > 1 && cpu < 2\"" + forest),
                "Undefined variable names (OIDs): [foo]");
        // "cpu >" has five characters, so column 6 is the first position past the end, where an
        // operand is missing.
        assertError(admin.send("POST", SETS, cpu + "\"ruleExpr\":\"cpu >\"" + forest),
                "The rule expression could not be parsed: expected an operand at column 6");
        // The Java escape \\\" yields \" in the JSON, so the stored expression is cpu >= 90.5 &&
        // sysDescr.contains("Linux").
        HttpResponse<String> created = admin.send("POST", SETS,
                cpu + "\"ruleExpr\":\"cpu >= 90.5 && sysDescr.contains(\\\"Linux\\\")\"" + forest);
        assertEquals(201, created.statusCode(), created::body);
        long cpuId = Http.json(created).path("id").asLong();
        // The group is now referenced by the created set, so its deletion is refused.
        assertError(admin.send("DELETE", "/nfirapi/services/snmp_service/groups/"
                + Base64.getUrlEncoder().encodeToString("jobF pollers".getBytes(UTF_8)), null),
                "The SNMP device group cannot be deleted because it is currently in use in the OID set");

        // Unlike the JSON create at the start, this import names a group that doesn't exist, and
        // the import creates it.
        String yaml = "name: jobF disk\nenabled: true\ndeviceGroup: jobF storage\ninterval: 300\n"
                + "ruleExpr: used > 80\nobjects:\n- oid: 1.3.6.1.4.1.99992.1.2.0\n  customName: used\n  type: SCALAR\n";
        HttpResponse<String> yamlIn = admin.upload(SETS + "/yaml", "fileInput", "disk.yaml", yaml.getBytes(UTF_8));
        assertEquals(201, yamlIn.statusCode(), yamlIn::body);
        // Everything before "/nfirapi" in the Location URL is dropped so the path can be passed
        // back to the Http helper.
        String diskPath = yamlIn.headers().firstValue("Location").orElseThrow().replaceAll("^.*/nfirapi", "/nfirapi");
        assertTrue(Http.json(admin.get("/nfirapi/services/snmp_service/groups")).toString()
                .contains("\"jobF storage\""), "the YAML import creates its missing group");
        assertEquals(List.of("jobF cpu", "jobF disk"), names(admin));

        // Sorted text puts ...1.1.0 sysDescr before ...1.2.0 cpu, whatever order the forest
        // returns.
        assertEquals(List.of("1.3.6.1.4.1.99991.1.1.0 sysDescr", "1.3.6.1.4.1.99991.1.2.0 cpu"), selected(admin, cpuId));

        // A partial body is enough: only the fields sent are checked here, and the new interval
        // 120 is echoed back.
        JsonNode renamed = Http.json(admin.send("PUT", SETS + "/" + cpuId, "{\"id\":" + cpuId
                + ",\"name\":\"jobF cpu2\",\"interval\":120,\"disabled\":true}"));
        assertEquals(120, renamed.path("interval").asInt(), renamed::toString);
        assertError(admin.send("PUT", SETS + "/" + cpuId, "{\"id\":" + (cpuId + 1000) + "}"),
                "Path param OID Set ID and object ID are different");
        // An interval of 15 is refused, while 60, 120 and 300 are accepted elsewhere in this test.
        assertError(admin.send("PUT", SETS + "/" + cpuId, "{\"id\":" + cpuId + ",\"interval\":15}"),
                "Invalid OID Set cron interval: 15");

        // "yaml/" is inserted after "snmpOidSets/", turning ".../snmpOidSets/7" into
        // ".../snmpOidSets/yaml/7".
        String exported = new String(admin.getBytes(diskPath.replaceAll("snmpOidSets/", "snmpOidSets/yaml/"),
                "Accept", "application/yaml").body(), UTF_8);
        assertTrue(exported.contains("name: \"jobF disk\"") && exported.contains("customName: \"used\""), exported);

        // The zip is taken after the rename and before the delete, so the restore brings back
        // "jobF cpu2", not "jobF cpu".
        byte[] zip = admin.getBytes(SETS, "Accept", "application/zip").body();
        assertEquals(204, admin.send("DELETE", SETS + "/" + cpuId, null).statusCode());
        assertEquals(List.of("jobF disk"), names(admin));
        HttpResponse<String> restored = admin.upload(SETS, "fileInput", "sets.zip", zip);
        assertEquals(200, restored.statusCode(), restored::body);
        assertEquals(List.of("jobF cpu2", "jobF disk"), names(admin));
        // The restored set answers under its old id and still has both selected nodes.
        assertEquals(2, selected(admin, cpuId).size());
        // A module package zip lacks the OID set CSV entry and is refused.
        assertError(admin.upload(SETS, "fileInput", "bad.zip", new ModulePackage(1, "x").zip()),
                "Invalid OID sets zip: snmp_oid_set.csv isn't provided");
    }

    /** "oid alias" of the selected nodes of the set's forest: its custom OIDs, or in the MIBs' OIDs if known. */
    private static List<String> selected(Http admin, long id) throws Exception {
        // Flattens the forest, keeps selected nodes and sorts their "oid alias" texts.
        return SnmpServiceJobTest.forest(admin, SETS + "/" + id + "/forest").stream()
                .filter(n -> n.path("selected").asBoolean())
                .map(n -> n.path("oid").asText() + " " + n.path("alias").asText()).sorted().toList();
    }

    private static String item(String oid, String alias) {
        // A custom, selected forest node with type 0, as a create request expects it.
        return "{\"oid\":\"" + oid + "\",\"alias\":\"" + alias + "\",\"selected\":true,\"custom\":true,\"type\":0}";
    }

    private static List<String> names(Http admin) throws Exception {
        List<String> names = new ArrayList<>();
        Http.json(admin.get(SETS)).path("items").forEach(s -> names.add(s.path("name").asText()));
        // Sorted so the comparisons don't depend on list order.
        return names.stream().filter(n -> n.startsWith("jobF ")).sorted().toList();
    }
}
