/*
 * Uploads a package whose rule module depends on two converter modules, then checks the converter
 * module REST endpoints: the list, one module's JSON, PUT updates of that module, and a PUT and a
 * file upload to its output path. Refusals are checked through PolicyModuleJobTest.assertRefused.
 */
package com.lanvovel.nf2sl.web.rest;

import static com.lanvovel.nf2sl.launcher.ModulePackage.kron;
import static com.lanvovel.nf2sl.web.rest.PolicyModuleJobTest.assertRefused;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.ModulePackage;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** Converter modules (/convertermodules), installed from a package with the rule module using them. */
class ConverterModuleJobTest {

    /**
     * Converter module 81021 is the one defined with two fields.
     */
    private static final String CM = "/nfirapi/convertermodules/81021";

    @Test
    void listGetUpdateOutputs() throws Exception {
        Http admin = Http.admin();
        HttpResponse<String> upload = admin.upload("/nfirapi/rulesets", "ruleSetFile", "j10.zip",
                new ModulePackage(8101, "cvt-job set")
                        .rule(81011, "cvt-job rule", false, kron(1, "Poll", 10, 600, 60))
                        .converter(81021, "cvt-job conv A", "8:4:src", "12:4:dst")
                        .converter(81022, "cvt-job conv B", "8:4:src")
                        .dependency(81011, 81021).dependency(81011, 81022)
                        .zip());
        assertEquals(201, upload.statusCode(), upload::body);

        String all = admin.get("/nfirapi/convertermodules").body();
        assertTrue(all.contains("\"cvt-job conv A\"") && all.contains("\"cvt-job conv B\""), all);
        JsonNode cm = Http.json(admin.get(CM));
        assertEquals("cvt-job conv A", cm.path("name").asText(), cm::toString);
        // The second template field of the first converter has id 12, as defined for conversion A.
        assertEquals(12, cm.at("/converters/0/template/fields/1/field/id").asInt(), cm::toString);
        assertTrue(!cm.toString().contains("/output/"), cm::toString); // neither converter has an output template
        long id = cm.path("id").asLong();

        // A PUT carrying only the id returns the module unchanged, still with module id 81021.
        JsonNode same = Http.json(admin.send("PUT", CM, "{\"id\":" + id + "}"));
        assertEquals(81021, same.path("moduleId").asInt(), same::toString);
        // A converters list that differs from the stored one is refused as an order change.
        assertRefused(admin.send("PUT", CM, "{\"id\":" + id + ",\"converters\":[{\"id\":1}]}"), "Converters order changed");
        assertRefused(admin.send("PUT", CM, "{}"), "Module ID is not provided");

        // An empty fields list is refused before any converter is looked up.
        assertRefused(admin.send("PUT", CM + "/output/0", "{\"fields\":[]}"), "No output fields selected");
        // dfs id 0: both converters have it, and neither an output template
        HttpResponse<String> noOutput = admin.send("PUT", CM + "/output/0", "{\"fields\":[{\"id\":8}]}");
        assertEquals(404, noOutput.statusCode(), noOutput::body);
        assertTrue(noOutput.body().contains("Converter not found for dfs id 0"), noOutput::body);
        // The file upload to the same output path is also answered with 404.
        assertEquals(404, admin.upload(CM + "/output/0", "fileInput", "out.csv", "8\n12\n".getBytes()).statusCode());
    }
}
