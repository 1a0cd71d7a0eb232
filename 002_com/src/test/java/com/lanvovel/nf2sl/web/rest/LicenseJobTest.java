package com.lanvovel.nf2sl.web.rest;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.client.config.ClientConfig;
import com.lanvovel.client.exception.ConnectionException;
import com.lanvovel.nf2sl.data.dto.LicensePeerDto;
import com.lanvovel.nf2sl.data.dto.LicenseUsageSum;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.entity.PeerLicenseUsage;
import com.lanvovel.nf2sl.service.impl.LicenseManagerClient;

import java.io.ByteArrayOutputStream;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

/** Licence: the refused licence as the code shows it, usage reports in and their views, the licence manager. */
class LicenseJobTest {

    @Test
    void licenceRefusedUsageReportedAndViewed() throws Exception {
        Http admin = Http.admin();
        // the stand-in licence library fails LicenseManager's own check on every licence path
        List<HttpResponse<String>> refused = List.of(admin.get("/nfirapi/admin/license"), admin.get("/nfirapi/license"),
                admin.upload("/nfirapi/admin/license", "licenseFile", "nfo.lic", "LICENSE nfo".getBytes(UTF_8)));
        for (HttpResponse<String> response : refused) {
            assertEquals(500, response.statusCode());
            assertTrue(response.body().contains("LicenseManager"), response::body);
        }
        HttpResponse<byte[]> export = admin.getBytes("/nfirapi/license/export", "Accept", "application/octet-stream");
        assertEquals(500, export.statusCode());
        assertTrue(new String(export.body(), UTF_8).contains("LicenseManager"));

        // a peer's licence-manager client (client stand-in) logs in with the license_manager token and reports
        Launcher launcher = Launcher.get();
        String token = Http.json(admin.get("/nfirapi/admin/user/license_manager/access_token/new")).path("token").asText();
        String peerA = "jobB-a-" + System.nanoTime();
        String peerB = "jobB-b-" + System.nanoTime();
        LocalDate day1 = LocalDate.of(2001, 1, 1);
        LocalDate day2 = day1.plusDays(1);
        client(token).sendLicenseUsage(new PeerLicenseUsage(new LicensePeerDto(peerA, null, "jobb-a"),
                List.of(new LicenseUsageSum(day1, 5L, 1L), new LicenseUsageSum(day2, 7L, 2L))));
        assertEquals(204, admin.send("POST", "/nfirapi/license/usage", "{\"peer\":{\"nfoUuid\":\"" + peerB
                + "\",\"hostname\":\"jobb-b\"},\"usage\":[{\"date\":\"2001-01-02\",\"blocks\":4,\"snmpBlocks\":0},"
                + "{\"blocks\":9}]}").statusCode());

        JsonNode usage = Http.json(admin.get("/nfirapi/server/license_usage?afterDate=2001-01-01")).path("items");
        assertEquals(3, StreamSupport.stream(usage.spliterator(), false)
                .filter(u -> u.path("nfoUuid").asText().startsWith("jobB-")).count(), usage::toString);
        assertEquals("{\"date\":\"2001-01-02\",\"blocks\":11,\"snmpBlocks\":2}",
                item(Http.json(admin.get("/nfirapi/server/license_usage_sum")).path("items"), "date", "2001-01-02"));
        JsonNode stat = Http.json(admin.get("/nfirapi/server/license_usage_stat?afterDate=2001-01-01"));
        assertEquals("{\"nfoUuid\":\"" + peerA + "\",\"ipAddress\":\"127.0.0.1\",\"hostname\":\"jobb-a\"}",
                item(stat.path("peerList"), "nfoUuid", peerA));
        assertEquals("{\"date\":\"2001-01-02\",\"total\":11,\"blocks\":[7,4],\"snmpBlocks\":[2,0]}",
                item(stat.path("usageList"), "date", "2001-01-02").replaceAll("\\[(null,)*", "[").replaceAll("(,null)*]", "]"));
        String statCsv = new String(admin.getBytes("/nfirapi/server/license_usage_stat?afterDate=2001-01-01",
                "Accept", "text/csv").body(), UTF_8);
        assertTrue(statCsv.startsWith("Date,Total blocks,") && statCsv.contains("jobb-a 127.0.0.1,jobb-b 127.0.0.1"), statCsv);
        assertTrue(statCsv.replaceAll(",+", ",").contains("2001-01-01,5,5"), statCsv);
        String sumCsv = new String(admin.getBytes("/nfirapi/server/license_usage_sum", "Accept", "text/csv").body(), UTF_8);
        assertTrue(sumCsv.startsWith("Date,Blocks,SNMP Blocks") && sumCsv.contains("2001-01-02,11,2"), sumCsv);

        // the same report and views in XML
        String peerC = "jobB-c-" + System.nanoTime();
        assertEquals(204, admin.send("POST", "/nfirapi/license/usage", "application/xml", BodyPublishers.ofString(
                "<peerLicenseUsage><peer><nfoUuid>" + peerC + "</nfoUuid></peer><usage><date>2001-01-04</date>"
                + "<blocks>3</blocks><snmpBlocks>1</snmpBlocks></usage></peerLicenseUsage>")).statusCode());
        String usageXml = new String(admin.getBytes("/nfirapi/server/license_usage?afterDate=2001-01-03",
                "Accept", "application/xml").body(), UTF_8);
        assertTrue(usageXml.contains("<date>2001-01-04</date>") && usageXml.contains(peerC), usageXml);
        String sumXml = new String(admin.getBytes("/nfirapi/server/license_usage_sum", "Accept", "application/xml")
                .body(), UTF_8);
        assertTrue(sumXml.contains("<date>2001-01-02</date>") && sumXml.contains("<date>2001-01-04</date>"), sumXml);

        // mistakes: a report without the peer's id, a malformed date, a wrong token
        assertEquals("NFO UUID is required", Http.json(admin.send("POST", "/nfirapi/license/usage",
                "{\"peer\":{\"nfoUuid\":\"\"},\"usage\":[{\"date\":\"2001-01-03\",\"blocks\":1}]}")).path("message").asText());
        assertEquals("Invalid parameter value: 2001-13", Http.json(
                admin.get("/nfirapi/server/license_usage_sum?afterDate=2001-13")).path("message").asText());
        assertThrows(ConnectionException.class, () -> client(token + "x").sendLicenseUsage(
                new PeerLicenseUsage(new LicensePeerDto(peerA, null, null), List.of())));
    }

    @Test
    void licenceManagerSettingsAndCertificates() throws Exception {
        Http admin = Http.admin();
        try {
            JsonNode saved = Http.json(admin.send("POST", "/nfirapi/admin/license/manager",
                    "{\"licenseManagerRole\":true,\"token\":\"jobB-token\",\"url\":\" \"}"));
            assertEquals("**********", saved.path("token").asText(), saved::toString);
            assertTrue(saved.path("url").isNull());
            // the mask keeps the stored token; another token replaces it
            String hash = saved.path("tokenHash").asText();
            assertEquals(hash, Http.json(admin.send("POST", "/nfirapi/admin/license/manager",
                    "{\"licenseManagerRole\":true,\"token\":\"**********\"}")).path("tokenHash").asText());
            JsonNode shown = Http.json(admin.get("/nfirapi/admin/license/manager"));
            assertEquals(hash, shown.path("tokenHash").asText(), shown::toString);
            assertTrue(shown.path("licenseManagerRole").asBoolean());
            assertNotEquals(hash, Http.json(admin.send("POST", "/nfirapi/admin/license/manager",
                    "{\"licenseManagerRole\":true,\"token\":\"jobB-other\"}")).path("tokenHash").asText());
        } finally {
            JsonNode cleared = Http.json(admin.send("POST", "/nfirapi/admin/license/manager", "{\"token\":\"\"}"));
            assertTrue(cleared.path("tokenHash").isNull() && !cleared.path("licenseManagerRole").asBoolean());
        }

        // the licence manager's trusted certificates: a chain of two replaces the trust store
        ByteArrayOutputStream pem = new ByteArrayOutputStream();
        Path dir = Files.createTempDirectory(Launcher.get().home, "jobB-certs");
        for (String name : List.of("jobB-lm-1", "jobB-lm-2")) {
            keytool(dir, "-genkeypair", "-alias", name, "-dname", "CN=" + name, "-keyalg", "EC", "-storepass", "secret1");
            pem.write(keytool(dir, "-exportcert", "-rfc", "-alias", name, "-storepass", "secret1"));
        }
        JsonNode imported = Http.json(admin.upload("/nfirapi/admin/license/manager/certs", "file", "lm.pem",
                pem.toByteArray()));
        assertEquals(2, imported.path("total").asInt(), imported::toString);
        JsonNode certs = Http.json(admin.get("/nfirapi/admin/license/manager/certs"));
        assertEquals("CN=jobB-lm-2", item(certs.path("items"), "subjectDN", "CN=jobB-lm-2").replaceAll(".*\"subjectDN\":\"([^\"]*)\".*", "$1"));
        assertEquals(2, certs.path("total").asInt());
        HttpResponse<String> empty = admin.upload("/nfirapi/admin/license/manager/certs", "file", "none.pem", new byte[0]);
        assertEquals("Empty certificate chain", Http.json(empty).path("message").asText(), empty::body);
    }

    private static LicenseManagerClient client(String token) throws Exception {
        return new LicenseManagerClient(new ClientConfig(Launcher.get().uri(""), "license_manager", token, null, null,
                false), Launcher.get().spring().getBean(IApplicationLogService.class));
    }

    private static String item(JsonNode list, String field, String value) {
        return StreamSupport.stream(list.spliterator(), false).filter(i -> value.equals(i.path(field).asText()))
                .findFirst().orElseThrow(() -> new AssertionError(value + " not in " + list)).toString();
    }

    private static byte[] keytool(Path dir, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-keystore", dir.resolve("ks.p12").toString()));
        cmd.addAll(List.of(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor(), () -> new String(out, UTF_8));
        return out;
    }
}
