/*
 * Tests the services endpoints: the listing must hold a known set of internal names, and
 * replay_service is read, updated and refused on bad values. serviceId finds an id by internal
 * name in the listing, and params builds an update body whose parameter ids follow argument order.
 */
package com.lanvovel.nf2sl.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;

import java.net.http.HttpResponse;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** Services: read at start from the services library by the module-reader stand-in; list, get, update. */
class ServicesJobTest {

    /**
     * Scans the listing for the first item with that internal name and returns its id; an absent
     * name fails the test with AssertionError.
     */
    static long serviceId(Http http, String internalName) throws Exception {
        for (JsonNode svc : Http.json(http.get("/nfirapi/services")).path("items")) {
            if (internalName.equals(svc.path("internalName").asText())) {
                return svc.path("id").asLong();
            }
        }
        throw new AssertionError(internalName + " not listed");
    }

    @Test
    void servicesListedReadAndUpdated() throws Exception {
        Http admin = Http.admin();
        // The names are collected into a set, so containsAll checks presence only and other
        // services may be listed as well.
        Set<String> names = StreamSupport.stream(Http.json(admin.get("/nfirapi/services")).path("items").spliterator(),
                false).map(s -> s.path("internalName").asText()).collect(Collectors.toSet());
        assertTrue(names.containsAll(Set.of("snmp_service", "mdt_service", "ip2fqdn_service", "ofdc_service",
                "repeater_service", "output_dict_service", "replay_service")), names::toString);

        String path = "/nfirapi/services/" + serviceId(admin, "replay_service");
        JsonNode replay = Http.json(admin.get(path));
        assertEquals(4, replay.path("customParams").size(), replay::toString);

        // Values go to parameters 1 to 4 in order; the second comes back as given, 2h, and the
        // fourth, /tmp, survives to a new GET.
        JsonNode updated = Http.json(admin.send("PUT", path, params("1", "2h", "1", "/tmp")));
        assertEquals("2h", updated.path("customParams").path(1).path("value").asText(), updated::toString);
        assertEquals("/tmp", Http.json(admin.get(path)).path("customParams").path(3).path("value").asText());
    }

    @Test
    void updateRefusedByRangeAndServiceValidator() throws Exception {
        Http admin = Http.admin();
        String path = "/nfirapi/services/" + serviceId(admin, "replay_service");
        // The first value 5 lies outside that parameter's range 0 .. 1, as the message states.
        assertRefused(admin.send("PUT", path, params("5", "1h", "0", "")), "out of range 0 .. 1");
        // ReplayValidator: a file output needs an existing directory
        assertRefused(admin.send("PUT", path, params("0", "1h", "1", "/nonexistent/replay")), "directory not found");
        // With the third value 1, an empty fourth value is refused as a required field.
        assertRefused(admin.send("PUT", path, params("0", "1h", "1", "")), "is a required field");
        assertEquals(404, admin.get("/nfirapi/services/999999").statusCode());
    }

    /**
     * Every body names replay_service whatever the path, and values are inserted unescaped.
     */
    private static String params(String... values) {
        StringBuilder json = new StringBuilder("{\"internalName\":\"replay_service\",\"customParams\":[");
        for (int i = 0; i < values.length; i++) {
            json.append(i == 0 ? "" : ",").append("{\"id\":").append(i + 1).append(",\"value\":\"").append(values[i])
                    .append("\"}");
        }
        return json.append("]}").toString();
    }

    static void assertRefused(HttpResponse<String> response, String message) throws Exception {
        assertEquals(500, response.statusCode(), response::body);
        assertTrue(Http.json(response).path("message").asText().contains(message), response::body);
    }
}
