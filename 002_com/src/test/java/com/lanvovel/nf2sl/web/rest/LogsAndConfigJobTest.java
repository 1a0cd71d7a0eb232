package com.lanvovel.nf2sl.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import javax.servlet.ServletContextEvent;

import org.junit.jupiter.api.Test;

/** The log files zip, the configuration dump and its import. */
class LogsAndConfigJobTest {

    @Test
    void logFilesAreZipped() throws Exception {
        Launcher launcher = Launcher.get();
        Files.writeString(launcher.home.resolve("logs/joba-extra.log"), "joba\n");
        HttpResponse<String> zip = Http.admin().get("/nfirapi/admin/logs.zip");
        assertEquals("application/zip", zip.headers().firstValue("Content-Type").orElse(""));
        assertTrue(zip.headers().firstValue("Content-Disposition").orElse("").matches("attachment;filename=\"logs_.*\\.zip\""));
        // entry names are plain text in the zip; the end record closes it
        for (String entry : new String[] {"logs/joba-extra.log", "logs/hsqldb.log", "logs/nfi.log", "PK\u0005\u0006"}) {
            assertTrue(zip.body().contains(entry), entry);
        }
    }

    @Test
    void configDumpImportedBackStopsAtTheLicenceCheck() throws Exception {
        Launcher launcher = Launcher.get();
        Http admin = Http.admin();
        admin.send("POST", "/nfirapi/admin/okta", "{\"enabled\":false,\"clientId\":\"joba-dumped\"}");
        JsonNode dumped = Http.json(admin.get("/nfirapi/admin/config"));
        String message = dumped.path("message").asText();
        assertTrue(message.startsWith("Configuration dump created: "), dumped::toString);
        Path dump = Path.of(message.substring(message.indexOf(": ") + 2));
        try (ZipFile zip = new ZipFile(dump.toFile())) {
            assertNotNull(zip.getEntry("flowintegrator/hsqldb/data/nf2sl.script"));
            assertNotNull(zip.getEntry("flowintegrator/server/etc/nfi-release"));
        }
        assertEquals("Unknown NFO configuration version", Http.json(admin.upload("/nfirapi/admin/config", "file",
                "bad.zip", "not a dump".getBytes())).path("message").asText());

        admin.send("POST", "/nfirapi/admin/okta", "{\"enabled\":false,\"clientId\":\"joba-changed\"}");
        // the import restores the files and refreshes the context, then initApp's licence check refuses
        HttpResponse<String> refused = admin.upload("/nfirapi/admin/config", "file", "dump.zip", Files.readAllBytes(dump));
        assertEquals(500, refused.statusCode());
        assertTrue(refused.body().contains("LicenseManager"), refused.body());
        // behind the check: the rest of initApp, as the launcher starts
        new Launcher.BehindLicenceCheck().contextInitialized(new ServletContextEvent(launcher.servletContext()));
        assertEquals("joba-dumped", Http.json(Http.admin().get("/nfirapi/admin/okta")).path("clientId").asText());
    }
}
