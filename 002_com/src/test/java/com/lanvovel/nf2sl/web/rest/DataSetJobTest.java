package com.lanvovel.nf2sl.web.rest;

import static com.lanvovel.nf2sl.web.rest.ServicesJobTest.assertRefused;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/** Data sets: list, get, update (multipart, JSON, PATCH), records import / export, download, delete;
 * the app-id catalog. */
class DataSetJobTest {

    @Test
    void dataSetUpdatedExportedAndDeleted() throws Exception {
        Http admin = Http.admin();
        String wl = "/nfirapi/services/" + ServicesJobTest.serviceId(admin, "output_dict_service") + "/watchlists/1";
        long id = Http.json(admin.upload("POST", wl + "/dataset", Map.of("dsName", "ds-job dict"), "dataRecordsFile",
                "dict.csv", "1,alpha,Alpha\n2,beta,Beta\n".getBytes(UTF_8))).path("id").asLong();
        String ds = "/nfirapi/datasets/" + id;
        assertTrue(Http.json(admin.get("/nfirapi/datasets")).path("items").findValuesAsText("name")
                .contains("ds-job dict"));
        assertEquals(2, Http.json(admin.get(ds)).path("dataRecords").path("total").asInt());

        JsonNode renamed = Http.json(admin.upload("PUT", ds, Map.of("dsName", "ds-job dictionary"), "dataRecordsFile",
                "dict.csv", "1,alpha,Alpha\n2,beta,Beta\n3,gamma,Gamma\n".getBytes(UTF_8)));
        assertEquals("ds-job dictionary", renamed.path("name").asText(), renamed::toString);
        assertEquals(3, renamed.path("dataRecords").path("total").asInt());
        assertEquals("ds-job dict 2", Http.json(admin.send("PATCH", ds, "{\"name\":\"ds-job dict 2\"}"))
                .path("name").asText());
        assertEquals(204, admin.upload("POST", ds + "/datarecords", Map.of(), "dataRecordsFile", "d.csv",
                "7,x,X\n8,y,Y\n".getBytes(UTF_8)).statusCode());
        assertEquals(204, admin.send("PUT", ds + "/datarecords", "{\"items\":[{\"stringValues\":[\"5\",\"e\",\"E\"]},"
                + "{\"stringValues\":[\"6\",\"f\",\"F\"]}]}").statusCode());

        byte[] csv = admin.getBytes(ds + "/datarecords", "Accept", "text/csv").body();
        assertEquals("\"### ID\",\"### Name\",\"### Display Name\"\n5,e,E\n6,f,F\n",
                new String(csv, UTF_8).replace("\r", ""));
        HttpResponse<byte[]> gzip = admin.getBytes("/export?dataSetId=" + id, "Accept-Encoding", "gzip");
        assertEquals("gzip", gzip.headers().firstValue("Content-Encoding").orElse(""));
        assertArrayEquals(csv, new GZIPInputStream(new ByteArrayInputStream(gzip.body())).readAllBytes());
        assertArrayEquals(csv, admin.getBytes("/export?dataSetId=" + id, "Accept", "*/*").body());
        assertEquals(404, admin.getBytes("/export", "Accept", "*/*").statusCode());
        assertEquals(500, admin.getBytes("/export?dataSetId=999999", "Accept", "*/*").statusCode());

        assertEquals(204, admin.send("DELETE", ds, null).statusCode());
        assertEquals(404, admin.get(ds).statusCode());
        assertTrue(Http.json(admin.get(wl.substring(0, wl.indexOf("/watchlists")))).path("watchLists").path(0)
                .path("dataSet").isNull());
    }

    @Test
    void badUpdatesRefused() throws Exception {
        Http admin = Http.admin();
        String wl = "/nfirapi/services/" + ServicesJobTest.serviceId(admin, "ofdc_service") + "/watchlists/1";
        long id = Http.json(admin.upload("POST", wl + "/dataset", Map.of("dsName", "ds-job classes"),
                "dataRecordsFile", "c.csv", "7,web\n8,mail\n".getBytes(UTF_8))).path("id").asLong();
        String ds = "/nfirapi/datasets/" + id;
        // Packeteer2ClassIDValidator of the watch list the data set is assigned to, then the field type
        assertRefused(admin.upload("PUT", ds, Map.of(), "dataRecordsFile", "c.csv", "7,web\n7,www\n".getBytes(UTF_8)),
                "Duplicate Class ID: 7");
        assertRefused(admin.send("PATCH", ds, "{\"dataRecords\":{\"items\":[{\"stringValues\":[\"-1\",\"x\"]}]}}"),
                "Invalid cell value");
        assertRefused(admin.send("POST", ds + "/datarecords", "{\"items\":[{\"stringValues\":[\"9\",\"a\"]},"
                + "{\"stringValues\":[\"9\",\"a\"]}]}"), "Duplicate lines: 1 and 2");
        admin.upload("POST", "/nfirapi/services/" + ServicesJobTest.serviceId(admin, "repeater_service")
                + "/watchlists/1/dataset", Map.of("dsName", "ds-job taken"), "dataRecordsFile", "r.csv",
                "10.9.0.0,16,10.0.0.1,514\n".getBytes(UTF_8));
        assertRefused(admin.send("PATCH", ds, "{\"name\":\"ds-job taken\"}"), "same name already exists");
        assertEquals(2, Http.json(admin.get(ds)).path("dataRecords").path("total").asInt());
        assertEquals(404, admin.send("DELETE", "/nfirapi/datasets/999999", null).statusCode());
    }

    @Test
    void appIdCatalogFromTheEngineFile() throws Exception {
        Http admin = Http.admin();
        assertEquals(404, admin.get("/nfirapi/datasets/appid").statusCode());
        // the Network Conversation rule module (10062) with its enrichment flag (parameter 12) on
        String lib = "<module><attr><id>10062</id><name>Network Conversation</name></attr><customParametersGroup>"
                + "<int32CustomParam><id>12</id><description>Application enrichment</description><minValue>0"
                + "</minValue><maxValue>1</maxValue><defaultValue>1</defaultValue></int32CustomParam>"
                + "</customParametersGroup></module>";
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("manifest.xml"));
            out.write(("<package><id>1006</id><name>ds-job conversations</name><platform>linux64</platform><version>"
                    + "1.0</version><rules><module id=\"10062\" file=\"libm10062.so\" action=\"update\" enabled="
                    + "\"false\"/></rules></package>").getBytes(UTF_8));
            out.putNextEntry(new ZipEntry("libm10062.so"));
            out.write(lib.getBytes(UTF_8));
        }
        assertEquals(201, admin.upload("/nfirapi/rulesets", "ruleSetFile", "nc.zip", zip.toByteArray()).statusCode());
        // written by the engine's Network Conversation module: logs/app_info.log of the home folder
        Files.writeString(Launcher.get().home.resolve("logs/app_info.log"), "ip=10.0.0.1 port=443 proto=6 app=https"
                + " desc=\"Web over TLS\" exporter=10.0.0.254 src=dpi\nip=10.0.0.2 port=53 proto=17 app=dns desc=DNS"
                + " exporter=10.0.0.254 src=dpi\n");
        try {
            JsonNode catalog = Http.json(admin.get("/nfirapi/datasets/appid"));
            assertEquals(2, catalog.path("dataRecords").path("total").asInt(), catalog::toString);
            assertEquals("Web over TLS", catalog.path("dataRecords").path("items").path(0).path("stringValues").path(4)
                    .asText(), catalog::toString);
            assertEquals(catalog.path("dataRecords").path("items"),
                    Http.json(admin.get("/nfirapi/datasets/-1")).path("dataRecords").path("items"));
            String csv = new String(admin.getBytes("/nfirapi/datasets/appid", "Accept", "text/csv").body(), UTF_8);
            assertTrue(csv.replace("\r", "").endsWith("\n10.0.0.2,53,17,dns,DNS,10.0.0.254,dpi\n"), csv);
        } finally {
            admin.send("DELETE", "/nfirapi/rulesets/1006", null);
        }
    }
}
