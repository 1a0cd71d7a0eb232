/*
 * Tests the flow-engine endpoints and the COSS connection behind them. One test checks that start,
 * restart and an engine's configuration request all stop at the licence check; another connects
 * EngineStandIn on a free UDP port and runs engineAnswers, which walks server status,
 * configuration changes, log-server outputs, the syslog preview, statistics and devices, then
 * clears outputs and stops the engine in a finally block. A third polls the message subscription
 * until system statistics arrive, and output builds one log-server JSON object from positional
 * properties.
 */
package com.lanvovel.nf2sl.web.rest;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.coss.IConfigurationRequestHandler;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ICossConnection;
import com.lanvovel.nf2sl.coss.ICossOutputService;
import com.lanvovel.nf2sl.coss.PceConfigurationException;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.coss.impl.ErrorHandler;
import com.lanvovel.nf2sl.coss.io.DataRecord;
import com.lanvovel.nf2sl.coss.io.Packet;
import com.lanvovel.nf2sl.coss.io.TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ByteArrayTlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int32TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.Int64TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.ListUInt16TlvObject;
import com.lanvovel.nf2sl.coss.io.tlv.StringTlvObject;
import com.lanvovel.nf2sl.data.dto.LogServerDto;
import com.lanvovel.nf2sl.launcher.EngineStandIn;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.service.IApplicationLogService;
import com.lanvovel.nf2sl.service.IConfigurationService;
import com.lanvovel.nf2sl.service.IServerStaticConfig;
import com.lanvovel.nf2sl.service.entity.PceServer;
import com.lanvovel.nf2sl.service.util.LogServerMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.http.HttpResponse;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/** Flow engine, monitoring and outputs over COSS with the engine stand-in. */
class ServerJobTest {

    @Test
    void engineStartAndConfigurationRequestStopAtTheLicenceCheck() throws Exception {
        Http admin = Http.admin();
        for (String command : List.of("start", "restart")) {
            HttpResponse<String> refused = admin.send("POST", "/nfirapi/server/control/" + command, null);
            assertEquals(500, refused.statusCode());
            assertTrue(refused.body().contains("LicenseManager"), refused::body);
        }

        ApplicationContext spring = Launcher.get().spring();
        ICossConnection coss = spring.getBean(ICossConnection.class);
        // the controller port closes an engine's configuration request unanswered
        try (Socket engine = new Socket(InetAddress.getLoopbackAddress(),
                spring.getBean(IServerStaticConfig.class).getControllerPort())) {
            try {
                // Writes a record of type 4 with an id string and an empty list, then expects end
                // of stream: read returns -1 once the controller closes the socket without
                // answering.
                EngineStandIn.write(coss, engine, new DataRecord(4, List.of(new StringTlvObject(1, "jobE-engine"),
                        new ListUInt16TlvObject(25, List.of()))));
                assertEquals(-1, engine.getInputStream().read());
            } catch (SocketException reset) {
                // closed with the request unread (or before it was written)
            }
        }
        // Called directly, initialize fails somewhere below with LicenseManager in the stack
        // trace, so any Throwable is caught and the full trace searched.
        IConfigurationRequestHandler handler = spring.getBean(IConfigurationRequestHandler.class);
        Throwable licence = assertThrows(Throwable.class,
                () -> handler.initialize(coss, InetAddress.getLoopbackAddress()));
        assertTrue(ExceptionUtils.getStackTrace(licence).contains("LicenseManager"));
        // behind it: a request without the engine's id
        Exception noId = assertThrows(PceConfigurationException.class, () -> handler.processRequest(
                new DataRecord(4, List.of(new ListUInt16TlvObject(25, List.of())))));
        // processRequest throws with the bare message and also records a prefixed one in the
        // context of the same ICossConnection.
        assertEquals("PCE identifier isn't provided", noId.getMessage());
        assertEquals("NetFlow Optimizer server configuration failed: PCE identifier isn't provided",
                coss.getConnectionContext().getErrorMessage());
    }

    @Test
    void engineConfigStatisticsAndOutputs() throws Exception {
        Http admin = Http.admin();
        ApplicationContext spring = Launcher.get().spring();
        int nfPort;
        try (DatagramSocket free = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // The borrowed UDP port is released here and then handed to the engine through
            // ENGINE_NF_PORTS, so flows sent to it later are counted.
            nfPort = free.getLocalPort();
        }
        EngineStandIn.connect("ENGINE_NF_PORTS=" + nfPort);
        try {
            // The checks run inside try so outputs are removed and the engine stopped even when
            // one fails; the state afterwards must read STOPPED.
            engineAnswers(admin, spring.getBean(ICossOutputService.class), nfPort);
        } finally {
            admin.send("PATCH", "/nfirapi/server/config", "{\"logServers\":[]}");
            admin.send("POST", "/nfirapi/server/control/stop", null);
        }
        assertEquals("STOPPED", Http.json(admin.get("/nfirapi/server/status")).path("state").asText());
    }

    @Test
    void statisticsArePushedToSubscribers() throws Exception {
        Http admin = Http.admin();
        String pushed = "";
        // each long poll ends with the next message pushed; the global and the system statistics
        // come every 5 s, and either may reach the poll first
        for (int i = 0; i < 5 && !pushed.contains("Mem used"); i++) {
            pushed = admin.get("/subscribe/messages?X-Atmosphere-Transport=long-polling").body();
        }
        assertTrue(pushed.contains("Mem used"), pushed);
    }

    private static void engineAnswers(Http admin, ICossOutputService cossOutput, int nfPort) throws Exception {
        // Must hold before the REST checks, which read data the engine sent over COSS.
        assertTrue(cossOutput.isAlive());

        // Server, status and static configuration from the engine
        JsonNode server = Http.json(admin.get("/nfirapi/server"));
        assertEquals("flow-engine-stub", server.path("pceId").asText(), server::toString);
        assertEquals("STARTED", server.path("status").path("state").asText(), server::toString);
        assertTrue(server.path("staticConfiguration").toString().contains("nfc_server.pid"), server::toString);
        assertTrue(admin.get("/nfirapi/server/status").body().contains("\"pid\":"));

        // configuration changes: accepted, refused and rolled back, malformed
        int tracing = Http.json(admin.get("/nfirapi/server/config")).path("tracingLevel").asInt() + 1;
        JsonNode changed = Http.json(admin.send("PATCH", "/nfirapi/server/config",
                "{\"tracingLevel\":" + tracing + "}"));
        assertEquals(tracing, changed.path("tracingLevel").asInt(), changed::toString);
        int interval = changed.path("statLogInterval").asInt();
        // interval + 7 is refused with a message naming parameter 8, and the stored interval
        // afterwards equals the old one, so the change was rolled back; a negative value fails
        // validation with a different message.
        HttpResponse<String> refused = admin.send("PATCH", "/nfirapi/server/config",
                "{\"statLogInterval\":" + (interval + 7) + "}");
        assertTrue(refused.body().contains("Unsupported configuration parameter: 8"), refused::body);
        assertEquals(interval, Http.json(admin.get("/nfirapi/server/config")).path("statLogInterval").asInt());
        HttpResponse<String> malformed = admin.send("PATCH", "/nfirapi/server/config", "{\"statLogInterval\":-5}");
        assertTrue(malformed.body().contains("Wrong statistics logging"), malformed::body);

        // A syslog server, then a preview of it and a Kafka output; the engine sends them syslog
        String syslog = "{\"serverType\":1,\"name\":\"jobE-syslog\",\"address\":\"127.0.0.1\",\"port\":5514,"
                + "\"outputProducer\":3,\"enabled\":true";
        // Taken before the outputs are configured, minus 1 ms, so the later messages query with
        // afterDate covers anything logged from here on.
        long configured = System.currentTimeMillis() - 1;
        // The syslog server is created alone first to learn its id; the next request resends it
        // with that id and adds the preview, whose property 0 points to it, plus the other
        // outputs.
        long syslogId = Http.json(admin.send("PATCH", "/nfirapi/server/config", "{\"logServers\":[" + syslog + "}]}"))
                .path("logServers").get(0).path("id").asLong();
        JsonNode logServers = Http.json(admin.send("PATCH", "/nfirapi/server/config", "{\"logServers\":["
                + syslog + ",\"id\":" + syslogId + "},"
                + "{\"serverType\":18,\"name\":\"jobE-preview\",\"outputProducer\":3,\"enabled\":true,\"properties\":["
                + "{\"id\":0,\"value\":\"" + syslogId + "\"},{\"id\":1,\"value\":\"600\"},{\"id\":2,\"value\":\"50\"},"
                + "{\"id\":3,\"value\":\"jobE\"}]},"
                + "{\"serverType\":9,\"name\":\"jobE-kafka\",\"outputProducer\":3,\"enabled\":true,\"properties\":["
                + "{\"id\":0,\"value\":\"kafka.properties\"},{\"id\":1,\"value\":\"flows\"},"
                + "{\"id\":3,\"value\":\"2\"},{\"id\":4,\"value\":\"5\"}]},"
                + output(15, "jobK-blob", "acct", "key", "flows") + ","
                + output(17, "jobK-ami", "tenant", "app", "secret", "https://localhost/dce", "dcr-1", "Custom-Flows")
                + ","
                + output(13, "jobK-os", "https://localhost:9200", "flows") + ","
                + output(14, "jobK-aml", "workspace-1", "key", "Flows") + ","
                + output(12, "jobK-otel", "http://localhost:4318") + "," + output(11, "jobK-sfx", "us1", "token")
                + "]}")).path("logServers");
        // Keeps the id of the last entry with serverType 18, the preview whose messages are
        // fetched below; other entries leave it unchanged.
        long previewId = 0;
        for (JsonNode s : logServers) {
            previewId = s.path("serverType").asInt() == 18 ? s.path("id").asLong() : previewId;
        }
        List<LogServerDto> held = cossOutput.requestServerInfo().getLogServers();
        // the preview's internal syslog server
        LogServerDto preview = held.stream().filter(s -> s.getPort() == LogServerMapper.SYSLOG_PORT).findFirst()
                .orElseThrow();
        try (DatagramSocket engineOut = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            // Each message goes to the preview's syslog port and to LogServerMapper.JSON_PORT;
            // only the two containing jobE, the value given as the preview's property 3, are
            // expected back.
            for (String msg : List.of("<14>jobE flow one", "<14>other flow", "<14>jobE flow two")) {
                byte[] data = msg.getBytes(US_ASCII);
                engineOut.send(new DatagramPacket(data, data.length, InetAddress.getByName(preview.getAddress()),
                        preview.getPort()));
                engineOut.send(new DatagramPacket(data, data.length, InetAddress.getByName(preview.getAddress()),
                        LogServerMapper.JSON_PORT));
            }
            // Three zero-filled 24-byte datagrams go to the engine's flow port; the counters and
            // device total checked later read 3.
            byte[] flow = new byte[24];
            for (int i = 0; i < 3; i++) {
                engineOut.send(new DatagramPacket(flow, flow.length, InetAddress.getLoopbackAddress(), nfPort));
            }
        }
        JsonNode messages = null;
        // the datagrams are handled in the background: wait until both reached the preview
        for (int i = 0; i < 50 && (messages == null || messages.path("items").size() < 2); i++) {
            Thread.sleep(100);
            messages = Http.json(admin.get("/nfirapi/server/preview/" + previewId + "/messages"));
        }
        assertEquals("[{\"message\":\"<14>jobE flow one\"},{\"message\":\"<14>jobE flow two\"}]",
                messages.path("items").toString());
        assertEquals(404, admin.get("/nfirapi/server/preview/987654321/messages").statusCode());

        // Engine and output statistics, devices
        String stats = Http.json(admin.get("/nfirapi/server/statistics")).path("items").toString();
        // Configuration changes refused reads 1, from the single refused interval change above;
        // the output counters read 3, one per flow datagram sent.
        assertTrue(stats.contains("{\"description\":\"Configuration changes refused\",\"value\":\"1\"}")
                && stats.contains("{\"description\":\"jobE-kafka dropped\",\"value\":\"3\"}"), stats);
        for (String counter : List.of("Azure Blob Storage (jobK-blob) dropped", "OpenSearch (jobK-os) dropped",
                "AzureMonitorLogsIngestion (jobK-ami) dropped", "AzureMonitorLogs (jobK-aml) dropped",
                "OpenTelemetry (jobK-otel) output generated",
                "Splunk Observability total input syslogs")) {
            assertTrue(stats.contains("{\"description\":\"" + counter + "\",\"value\":\"3\"}"), stats);
        }
        // Resending an output without its later properties is refused: the one-property object
        // lacks INDEX, the three-property one LOG_TYPE. The message sits inside a JSON body, hence
        // the escaped quotes.
        HttpResponse<String> noIndex = admin.send("PATCH", "/nfirapi/server/config",
                "{\"logServers\":[" + output(13, "jobK-os", "https://localhost:9200") + "]}");
        assertTrue(noIndex.body().contains("OpenSearch property \\\"INDEX\\\" is required"), noIndex::body);
        HttpResponse<String> noLogType = admin.send("PATCH", "/nfirapi/server/config",
                "{\"logServers\":[" + output(14, "jobK-aml", "workspace-1", "key") + "]}");
        assertTrue(noLogType.body().contains("Azure Monitor Logs property \\\"LOG_TYPE\\\" is required"),
                noLogType::body);
        String stored = admin.get("/nfirapi/messages?afterDate=" + configured).body(); // no output start failed
        assertFalse(stored.contains("start failed"), stored);
        // The first device is the exporter that sent the flows, the loopback address, with a total
        // of 3.
        JsonNode device = Http.json(admin.get("/nfirapi/server/devices")).path("items").get(0);
        assertEquals("127.0.0.1", device.path("expIp").asText());
        assertEquals("3", device.path("statTotal").asText());
    }

    /**
     * Builds one log-server object with outputProducer 3 and enabled true; each property gets its
     * position as id, so argument order fixes meaning, and no properties give an empty array.
     */
    private static String output(int type, String name, String... properties) {
        StringBuilder json = new StringBuilder("{\"serverType\":" + type + ",\"name\":\"" + name
                + "\",\"outputProducer\":3,\"enabled\":true,\"properties\":[");
        for (int i = 0; i < properties.length; i++) {
            // A comma goes before every property but the first; values are inserted unescaped, so
            // they must contain no quotes or backslashes.
            json.append(i > 0 ? "," : "").append("{\"id\":" + i + ",\"value\":\"" + properties[i] + "\"}");
        }
        return json.append("]}").toString();
    }
}
