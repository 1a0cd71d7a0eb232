/*
 * Tests the rule-module endpoints on modules 89011 and 89012, created by uploading a rule set
 * first: listing with and without the watch-list filter, reading and updating parameters and
 * schedules, range and id checks, enabling, fetching stored states and deleting. Every later
 * request relies on the ids from that upload, so the upload must come first; assertRefused expects
 * each failure as a 500 with a JSON message.
 */
package com.lanvovel.nf2sl.web.rest;

import static com.lanvovel.nf2sl.launcher.ModulePackage.customParams;
import static com.lanvovel.nf2sl.launcher.ModulePackage.intParam;
import static com.lanvovel.nf2sl.launcher.ModulePackage.kron;
import static com.lanvovel.nf2sl.launcher.ModulePackage.stringParam;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchList;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchLists;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.data.dto.ModuleStateDto;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.launcher.ModulePackage;
import com.lanvovel.nf2sl.service.IModuleStateService;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Rule modules (/rulemodules). */
class PolicyModuleJobTest {

    /**
     * Item path of rule A, the only module with custom parameters and a watch list.
     */
    private static final String PM = "/nfirapi/rulemodules/89011";

    @Test
    void listGetUpdateEnableStatesDelete() throws Exception {
        Http admin = Http.admin();
        HttpResponse<String> upload = admin.upload("/nfirapi/rulesets", "ruleSetFile", "j9.zip",
                new ModulePackage(8901, "rm-job set")
                        .rule(89011, "rm-job rule A", false, kron(1, "Poll", 10, 600, 60)
                                + customParams(intParam("int32CustomParam", 1, "Limit", 1, 100, 10),
                                        intParam("durationCustomParam", 2, "Expiry", 60, 86400, 3600),
                                        stringParam(3, "Label", "x"))
                                + watchLists(watchList(1, "Hosts", "8:4:ip")))
                        .rule(89012, "rm-job rule B", false, kron(1, "Poll", 10, 600, 60))
                        .zip());
        assertEquals(201, upload.statusCode(), upload::body);

        String all = admin.get("/nfirapi/rulemodules").body();
        assertTrue(all.contains("\"rm-job rule A\"") && all.contains("\"rm-job rule B\""), all);
        // withWatchLists=true keeps only modules that define a watch list, so rule B, which has
        // none, must be absent.
        String withWL = admin.get("/nfirapi/rulemodules?withWatchLists=true").body();
        assertTrue(withWL.contains("\"rm-job rule A\"") && !withWL.contains("\"rm-job rule B\""), withWL);
        JsonNode pm = Http.json(admin.get(PM));
        // The second parameter was declared with default 3600 and is read back as 1h, so duration
        // values are returned in unit form.
        assertEquals("1h", pm.at("/customParams/1/value").asText(), pm::toString);
        long id = pm.path("id").asLong();

        // Parameters are matched by ids 1 to 3 and the schedule by id 1; values travel as strings,
        // and 2h is accepted for Expiry, whose declared range is 60 .. 86400.
        JsonNode updated = Http.json(admin.send("PUT", PM, "{\"id\":" + id + ",\"customParams\":[{\"id\":1,\"value\":\"20\"},"
                + "{\"id\":2,\"value\":\"2h\"},{\"id\":3,\"value\":\"y\"}],\"cronPolicies\":[{\"id\":1,\"interval\":120}]}"));
        assertEquals("20", updated.at("/customParams/0/value").asText(), updated::toString);
        assertEquals("2h", updated.at("/customParams/1/value").asText(), updated::toString);
        assertEquals(120, updated.at("/cronPolicies/0/interval").asInt(), updated::toString);
        // Each refusal is told apart by its message: 200 exceeds Limit's declared 1 .. 100, 10s is
        // below Expiry's 60, interval 5 is rejected for the Poll schedule, and a body without id
        // fails before any parameter check.
        assertRefused(admin.send("PUT", PM, "{\"id\":" + id + ",\"customParams\":[{\"id\":1,\"value\":\"200\"},"
                + "{\"id\":2,\"value\":\"2h\"},{\"id\":3,\"value\":\"y\"}]}"), "Limit: Value 200 is out of range 1 .. 100");
        assertRefused(admin.send("PUT", PM, "{\"id\":" + id + ",\"customParams\":[{\"id\":1,\"value\":\"20\"},"
                + "{\"id\":2,\"value\":\"10s\"},{\"id\":3,\"value\":\"y\"}]}"), "Expiry: Value 10s is out of range");
        assertRefused(admin.send("PUT", PM, "{\"id\":" + id + ",\"cronPolicies\":[{\"id\":1,\"interval\":5}]}"),
                "Invalid cron interval: Poll");
        assertRefused(admin.send("PUT", PM, "{\"customParams\":[]}"), "Module ID is not provided");

        // Enabling asks the licence, which the stand-in licence library refuses
        HttpResponse<String> enable = admin.send("PATCH", PM, "{\"enabled\":true}");
        assertEquals(500, enable.statusCode(), enable::body);
        assertTrue(enable.body().contains("LicenseManager"), enable::body);
        // asBoolean(true) makes a missing field fail the check instead of passing as false.
        assertEquals(false, Http.json(admin.send("PATCH", PM, "{\"enabled\":false}")).path("enabled").asBoolean(true));

        // States come from the flow engine; stored here as its messages store them
        IModuleStateService states = Launcher.get().spring().getBean(IModuleStateService.class);
        // Three states go in, two with permission 1; the second key byte comes from
        // System.nanoTime so the keys differ. The first fetch returns two items and the next none,
        // so fetched items are not returned again.
        for (byte permission : new byte[] {1, 1, 0}) {
            states.putStateUnique(new ModuleStateDto(89011, new byte[] {permission, (byte) System.nanoTime()},
                    new byte[] {7}, permission));
        }
        assertEquals(2, Http.json(admin.get(PM + "/states/fetch?limit=5")).path("items").size());
        assertEquals(0, Http.json(admin.get(PM + "/states/fetch?limit=5")).path("items").size());
        // Without a limit parameter the limit is taken as 0 and refused.
        assertRefused(admin.get(PM + "/states/fetch"), "Invalid limit: 0");

        // The first delete answers 204 and a repeat on the removed module 404.
        assertEquals(204, admin.send("DELETE", "/nfirapi/rulemodules/89012", null).statusCode());
        assertEquals(404, admin.send("DELETE", "/nfirapi/rulemodules/89012", null).statusCode());
    }

    /**
     * Asserts a refusal: status 500 and a JSON body whose message field contains the given text;
     * the raw body is shown on failure.
     */
    static void assertRefused(HttpResponse<String> response, String message) throws Exception {
        assertEquals(500, response.statusCode(), response::body);
        assertTrue(Http.json(response).path("message").asText().contains(message), response::body);
    }
}
