/*
 * Exercises the rule-set endpoints end to end as admin: a two-rule zip built in memory is
 * uploaded, then listed, read, switched, sent malformed and deleted. All steps share set 8801 from
 * the first upload, so their order matters.
 */
package com.lanvovel.nf2sl.web.rest;

import static com.lanvovel.nf2sl.launcher.ModulePackage.kron;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchList;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchLists;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.ModulePackage;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Module packages (/rulesets). */
class PackageJobTest {

    @Test
    void uploadListEnableDisableDelete() throws Exception {
        Http admin = Http.admin();
        // Only rule 88011 gets a watch list and a data set, the data set keyed by rule 88011 and
        // index 1 like the watch list; both rules count toward the two ruleModules checked below.
        byte[] zip = new ModulePackage(8801, "pkg-job set")
                .rule(88011, "pkg-job rule A", false, kron(1, "Poll", 10, 600, 60)
                        + watchLists(watchList(1, "Hosts", "8:4:ip")))
                .dataSet(88011, 1, "10.0.0.1\n10.0.0.2\n")
                .rule(88012, "pkg-job rule B", false, kron(1, "Poll", 10, 600, 60))
                .zip();

        // The set keeps the id 8801 given to the builder, which lets later paths name it directly.
        HttpResponse<String> created = admin.upload("/nfirapi/rulesets", "ruleSetFile", "j8.zip", zip);
        assertEquals(201, created.statusCode(), created::body);
        JsonNode set = Http.json(created);
        assertEquals(8801, set.path("id").asInt(), set::toString);
        assertEquals(2, set.path("ruleModules").size(), set::toString);

        String list = admin.get("/nfirapi/rulesets").body();
        assertTrue(list.contains("\"pkg-job set\""), list);
        assertEquals("pkg-job set", Http.json(admin.get("/nfirapi/rulesets/8801")).path("name").asText());

        // Enabling asks the licence, which the stand-in licence library refuses
        HttpResponse<String> enable = admin.send("PATCH", "/nfirapi/rulesets/8801", "{\"status\":1}");
        assertEquals(500, enable.statusCode(), enable::body);
        assertTrue(enable.body().contains("LicenseManager"), enable::body);
        JsonNode disabled = Http.json(admin.send("PATCH", "/nfirapi/rulesets/8801", "{\"status\":0}"));
        assertEquals(0, disabled.path("status").asInt(), disabled::toString);
        // A plain POST to the item is refused with a 500 naming X-HTTP-Method-Override; the same
        // POST with _method=PATCH in the query is accepted as a PATCH.
        HttpResponse<String> plainPost = admin.send("POST", "/nfirapi/rulesets/8801", "{\"status\":0}");
        assertEquals(500, plainPost.statusCode(), plainPost::body);
        assertTrue(plainPost.body().contains("X-HTTP-Method-Override"), plainPost::body);
        JsonNode overridden = Http.json(admin.send("POST", "/nfirapi/rulesets/8801?_method=PATCH", "{\"status\":0}"));
        assertEquals(8801, overridden.path("id").asInt(), overridden::toString);

        ByteArrayOutputStream empty = new ByteArrayOutputStream();
        // Closing a ZipOutputStream with no entries yields a readable empty archive, so the upload
        // fails on the missing manifest rather than on the zip format.
        new ZipOutputStream(empty).close();
        HttpResponse<String> noManifest = admin.upload("/nfirapi/rulesets", "ruleSetFile", "empty.zip",
                empty.toByteArray());
        assertEquals(500, noManifest.statusCode(), noManifest::body);
        assertTrue(noManifest.body().contains("manifest.xml is not found"), noManifest::body);

        assertEquals(204, admin.send("DELETE", "/nfirapi/rulesets/8801", null).statusCode());
        // A GET of the deleted set answers 204 rather than 404, while its module 88011 now fails,
        // so deleting a set removes its modules too.
        assertEquals(204, admin.get("/nfirapi/rulesets/8801").statusCode());
        assertTrue(admin.get("/nfirapi/rulemodules/88011").statusCode() >= 400);
    }
}
