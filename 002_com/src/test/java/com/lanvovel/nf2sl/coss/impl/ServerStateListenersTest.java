/*
 * Drives the shared launcher end to end. The test logs an updater in, registers it and long-polls
 * its subscribe path on a background thread. It then saves a Kafka output while the engine is
 * stopped and sets the state to WAIT_CONF_REQUEST and back to STOPPED, checking that the output's
 * configurator is created and then removed. Finally it checks that the updater received the
 * STOPPED server status.
 */
package com.lanvovel.nf2sl.coss.impl;

import static com.lanvovel.nf2sl.launcher.Http.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.coss.IConnectionContext;
import com.lanvovel.nf2sl.coss.ServerState;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.service.IOutputService;

import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

/** The flow engine's state changes (ConnectionContext) reach the output services and the online updaters. */
class ServerStateListenersTest {

    @Test
    void stateChangeStartsAndStopsOutputsAndReachesUpdaters() throws Exception {
        Http admin = Http.admin();
        ApplicationContext spring = Launcher.get().spring();
        IConnectionContext context = spring.getBean(IConnectionContext.class);
        IOutputService kafka = spring.getBean("kafkaOutputService", IOutputService.class);
        // Everything below assumes the shared launcher's engine starts out stopped.
        assertEquals(ServerState.STOPPED, context.getServerState());

        // an updater online, long polling its /subscribe path
        Http upd = new Http(Launcher.get());
        // The updater logs in with a freshly issued access token as its password.
        upd.login("updater", json(admin.get("/nfirapi/admin/user/updater/access_token/new")).path("token").asText());
        // A random UID keeps this updater and the output named after it apart from other data, and
        // lets the output be found by name.
        String uid = "jobI-" + UUID.randomUUID();
        assertEquals(201, upd.send("POST", "/nfirapi/updaters", "{\"updaterUID\":\"" + uid
                + "\",\"version\":\"2.9.0\",\"apiVersion\":1,\"agents\":[]}").statusCode());
        String poll = "/subscribe/updaters/" + uid + "?X-Atmosphere-Transport=long-polling"
                + "&X-Atmosphere-Framework=2.3.0&X-atmo-protocol=true&X-Atmosphere-tracking-id=";
        // The first poll, with tracking id 0, answers with the tracking id Atmosphere assigned, as
        // the text before the first "|"; later polls send that id back.
        String trackingId = upd.get(poll + "0").body().trim().split("\\|")[0];
        FutureTask<String> pushed = new FutureTask<>(() -> {
            StringBuilder seen = new StringBuilder();
            // Appends each long-poll body until STOPPED appears. The loop has no limit of its own;
            // the 30-second wait on pushed bounds it.
            while (!seen.toString().contains("STOPPED")) {
                seen.append(upd.get(poll + trackingId).body().trim());
            }
            return seen.toString();
        });
        new Thread(pushed).start();
        // Gives the polling thread time to start waiting before the state changes, so the pushes
        // reach an open poll.
        Thread.sleep(1000);

        // a Kafka output saved while the engine is stopped gets its client only when the engine starts
        JsonNode before = json(admin.get("/nfirapi/server/config")).path("logServers");
        String kafkaOut = "{\"serverType\":9,\"name\":\"" + uid + "\",\"outputProducer\":3,\"enabled\":true,"
                + "\"properties\":[{\"id\":0,\"value\":\"kafka.properties\"},{\"id\":1,\"value\":\"flows\"}]}";
        // Appends the new output to the stored list by replacing its final bracket, e.g. [{a}]
        // becomes [{a},{new}]; an empty list gives [{new}].
        String servers = before.isEmpty() ? "[" + kafkaOut + "]" : before.toString().replaceFirst("]$", "," + kafkaOut + "]");
        long id = -1;
        for (JsonNode s : json(admin.send("PATCH", "/nfirapi/server/config", "{\"logServers\":" + servers + "}"))
                .path("logServers")) {
            // The server assigns the id, so it is found by name in the PATCH answer; it stays -1
            // if the output is missing.
            id = uid.equals(s.path("name").asText()) ? s.path("id").asLong() : id;
        }
        assertNull(kafka.getConfigurator(id));
        try {
            // as ServerService.start sets it, behind the licence check
            context.setServerState(ServerState.WAIT_CONF_REQUEST);
            assertNotNull(kafka.getConfigurator(id));
        } finally {
            context.setServerState(ServerState.STOPPED);
            admin.send("PATCH", "/nfirapi/server/config", "{\"logServers\":" + before + "}");
        }
        assertNull(kafka.getConfigurator(id));
        String status = pushed.get(30, TimeUnit.SECONDS);
        assertTrue(status.contains("{\"serverStatus\":{\"pid\":" + context.getPID() + ",\"state\":\"STOPPED\"}}"), status);
        admin.send("DELETE", "/nfirapi/updaters/" + uid, null);
    }
}
