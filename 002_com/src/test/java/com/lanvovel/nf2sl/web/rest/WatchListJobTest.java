/*
 * Exercises the watch-list endpoints of services over HTTP as the shared admin. One test walks a
 * data set of ip2fqdn_service through its whole life: CSV upload, replacement by file and by JSON,
 * disabling and enabling, the CSV template, then assigning and unassigning a set built from JSON.
 * The other two tests check that watch-list validators refuse bad sets, reading the error through
 * ServicesJobTest.assertRefused, and that a refused set leaves the watch list without a data set.
 * The watchList helper reads one watch list back from its service resource, so each state change
 * is checked on the server side.
 */
package com.lanvovel.nf2sl.web.rest;

import static com.lanvovel.nf2sl.web.rest.ServicesJobTest.assertRefused;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** Watch lists of a service (ip2fqdn_service): assign, replace records, enable/disable, template, unassign. */
class WatchListJobTest {

    @Test
    void dataSetAssignedReplacedDisabledAndUnassigned() throws Exception {
        Http admin = Http.admin();
        // Base path of the service's watch lists, ending in a slash so a watch-list id and suffix
        // can be appended; the service id is looked up by name on each run.
        String wl = "/nfirapi/services/" + ServicesJobTest.serviceId(admin, "ip2fqdn_service") + "/watchlists/";

        // A two-row CSV upload creates a named data set and assigns it to watch list 1; the id in
        // the response leads to its records endpoint.
        JsonNode ds = Http.json(admin.upload("POST", wl + "1/dataset", Map.of("dsName", "wl-job hosts"),
                "dataRecordsFile", "hosts.csv", "10.0.0.1,a.example.com\n10.0.0.2,b.example.com\n".getBytes(UTF_8)));
        String records = "/nfirapi/datasets/" + ds.path("id").asLong() + "/datarecords";
        assertEquals(2, Http.json(admin.get(records)).path("total").asInt(), ds::toString);

        // PUT replaces rather than appends: after the three-row file the total is 3, not 5, and
        // the call answers 204.
        assertEquals(204, admin.upload("PUT", wl + "1/dataset", Map.of(), "dataRecordsFile", "more.csv",
                "10.0.0.3,c.example.com\n10.0.0.4,d.example.com\n10.0.0.5,e.example.com\n".getBytes(UTF_8))
                .statusCode());
        assertEquals(3, Http.json(admin.get(records)).path("total").asInt());
        assertEquals(204, admin.send("PUT", wl + "1/dataset", "{\"items\":[{\"stringValues\":[\"10.0.0.9\","
                + "\"z.example.com\"]},{\"stringValues\":[\"10.0.0.8\",\"y.example.com\"]}]}").statusCode());
        assertEquals("10.0.0.8", Http.json(admin.get(records)).path("items").path(1).path("stringValues").path(0)
                .asText());

        // Each toggle answers 204 and is confirmed by reading the watch list back from the
        // service.
        assertEquals(204, admin.send("PATCH", wl + "1", "{\"enabled\":false}").statusCode());
        assertFalse(watchList(admin, wl, 1).path("enabled").asBoolean());
        assertEquals(204, admin.send("PATCH", wl + "1", "{\"enabled\":true}").statusCode());
        assertTrue(watchList(admin, wl, 1).path("enabled").asBoolean());

        // The template is requested as text/csv and must start with the quoted header cells of its
        // two columns.
        String template = new String(admin.getBytes(wl + "1/template", "Accept", "text/csv").body(), UTF_8);
        assertTrue(template.startsWith("\"### IP Address\",\"### Domain Name\""), template);

        // Watch list 3 gets a set created from JSON with the editable flag and two subnet records,
        // counted in the returned dataRecords total.
        JsonNode subnets = Http.json(admin.send("POST", wl + "3/dataset", "{\"name\":\"wl-job subnets\",\"editable\":"
                + "true,\"dataRecords\":{\"items\":[{\"stringValues\":[\"10.1.0.0\",\"16\"]},"
                + "{\"stringValues\":[\"10.2.0.0\",\"24\"]}]}}"));
        assertEquals(2, subnets.path("dataRecords").path("total").asInt(), subnets::toString);
        // DELETE on the dataset path unassigns it, after which the watch list shows a null
        // dataSet.
        assertEquals(204, admin.send("DELETE", wl + "3/dataset", null).statusCode());
        assertTrue(watchList(admin, wl, 3).path("dataSet").isNull());
        // the data set no watch list uses any more is deleted with the unassignment
        assertEquals(404, admin.get("/nfirapi/datasets/" + subnets.path("id").asLong()).statusCode());
    }

    @Test
    void badDataSetsRefusedByTheWatchListValidators() throws Exception {
        Http admin = Http.admin();
        String wl = "/nfirapi/services/" + ServicesJobTest.serviceId(admin, "ip2fqdn_service") + "/watchlists/";
        // FqdnIPv4WatchListValidator, FqdnIPv6WatchListValidator, FqdnIPv4SubnetsValidator
        assertRefused(admin.upload("POST", wl + "2/dataset", Map.of("dsName", "wl-job dup"), "dataRecordsFile",
                "dup.csv", "::1,a.example.com\n0:0::1,b.example.com\n".getBytes(UTF_8)), "Duplicate IP address");
        // fd00:: and fd00:1:: with prefix length 8 cover the same /8 network, and are refused as a
        // duplicate subnet.
        assertRefused(admin.send("POST", wl + "4/dataset", "{\"name\":\"wl-job bad name\",\"dataRecords\":{\"items\":"
                + "[{\"stringValues\":[\"fd00::\",\"8\"]},{\"stringValues\":[\"fd00:1::\",\"8\"]}]}}"),
                "Duplicate subnet");
        assertRefused(admin.send("POST", wl + "1/dataset", "{\"name\":\"wl-job domain\",\"dataRecords\":{\"items\":"
                + "[{\"stringValues\":[\"10.0.0.7\",\"bad_name!\"]}]}}"), "Invalid domain name");
        // A non-address value in the address column is refused as an invalid cell.
        assertRefused(admin.upload("POST", wl + "1/dataset", Map.of("dsName", "wl-job not ip"), "dataRecordsFile",
                "x.csv", "host,a.example.com\n".getBytes(UTF_8)), "Invalid cell value");
        // The refused sets leave watch lists 2 and 4 with no data set assigned.
        assertTrue(watchList(admin, wl, 2).path("dataSet").isNull());
        assertTrue(watchList(admin, wl, 4).path("dataSet").isNull());
    }

    @Test
    void eachServiceWatchListValidatorRefusesItsBadDataSet() throws Exception {
        Http admin = Http.admin();
        String[][] cases = {
            {"ofdc_service", "2", "9,100,a|9,100,b", "Duplicate PEN (9) and IE ID (100) pair"},
            {"output_dict_service", "1", "1,a,|2,b,B", "Empty Display Name field value"},
            {"repeater_service", "1", "10.0.0.0,8,10.9.9.9,514|10.1.0.0,8,10.9.9.9,515", "Duplicate subnet"},
            {"repeater_service", "2", "fd00::,16,::1,514|fd00::1,16,::1,515", "Duplicate subnet"},
            {"mdt_service", "1", "tls1,0,,", "TLS Paths Missing"},
            {"mdt_service", "2", "192.0.2.1,57000,", "not configured on any local network interface"},
            {"snmp_service", "1", "10.0.0.1,10.0.0.1,161,c,,,|10.0.0.1,10.0.0.2,161,c,,,", "Duplicate IP address"},
            {"snmp_service", "6", "::1,::1,161,c,,,|::1,::2,161,c,,,", "Duplicate IP address"},
            {"snmp_service", "4", "162,a|162,b", "Duplicate port: 162"},
            {"snmp_service", "5", "10.0.0.1,1,a,x|10.0.0.1,1,b,y", "Duplicate tuple"},
            {"snmp_service", "7", "::1,1,a,x|::1,1,b,y", "Duplicate tuple"},
        };
        for (String[] c : cases) {
            // The service id is looked up per case, and the dsName carries service and watch-list
            // id so each attempt has its own name.
            assertRefused(admin.upload("POST", "/nfirapi/services/" + ServicesJobTest.serviceId(admin, c[0])
                    + "/watchlists/" + c[1] + "/dataset", Map.of("dsName", "wl-job " + c[0] + " " + c[1]),
                    "dataRecordsFile", "bad.csv", c[2].replace('|', '\n').getBytes(UTF_8)), c[3]);
        }
    }

    /**
     * Strips the trailing /watchlists/ from wl to reach the service resource and scans its
     * watchLists array for the id; no match fails the test with an AssertionError.
     */
    private static JsonNode watchList(Http admin, String wl, int id) throws Exception {
        for (JsonNode list : Http.json(admin.get(wl.substring(0, wl.length() - "/watchlists/".length())))
                .path("watchLists")) {
            if (list.path("id").asInt() == id) {
                return list;
            }
        }
        throw new AssertionError("no watch list " + id);
    }
}
