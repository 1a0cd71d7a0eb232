package com.lanvovel.nf2sl.web.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.lanvovel.nf2sl.launcher.Http;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Application messages searched, marked read, exported, and pushed to /subscribe/messages. */
class MessagesJobTest {

    private static final String POLL = "/subscribe/messages?X-Atmosphere-Transport=long-polling"
            + "&X-Atmosphere-Framework=2.3.0&X-atmo-protocol=true&X-Atmosphere-tracking-id=";

    private static List<String> texts(JsonNode list) {
        List<String> texts = new ArrayList<>();
        list.path("items").forEach(item -> texts.add(item.path("message").asText()));
        return texts;
    }

    private static JsonNode search(Http http, String query) throws Exception {
        return Http.json(http.get("/nfirapi/messages?" + query));
    }

    @Test
    void messagesAreSearchedMarkedExportedAndPushed() throws Exception {
        Http admin = Http.admin();
        String marker = "joba-" + System.nanoTime();
        // a long-polling subscriber: the handshake answers the tracking id, then each poll waits for messages
        Http subscriber = Http.admin();
        String trackingId = subscriber.get(POLL + "0").body().trim().split("\\|")[0];
        FutureTask<String> pushed = new FutureTask<>(() -> {
            StringBuilder seen = new StringBuilder();
            while (!seen.toString().contains(marker + "-2")) {
                seen.append(subscriber.get(POLL + trackingId).body());
            }
            return seen.toString();
        });
        new Thread(pushed).start();
        Thread.sleep(1000);

        long start = System.currentTimeMillis() - 1;
        // the Okta settings save logs a message that names the client id
        for (String id : List.of(marker + "-1", marker + "-2")) {
            admin.send("POST", "/nfirapi/admin/okta", "{\"enabled\":false,\"clientId\":\"" + id + "\"}");
        }
        assertTrue(pushed.get(30, TimeUnit.SECONDS).contains("client id " + marker + "-1"));

        List<JsonNode> mine = new ArrayList<>();
        search(admin, "readFlag=true&afterDate=" + start).path("items").forEach(item -> {
            if (item.path("message").asText().contains(marker)) {
                mine.add(item);
            }
        });
        assertEquals(2, mine.size(), mine::toString);
        assertFalse(texts(search(admin, "beforeDate=" + start)).stream().anyMatch(t -> t.contains(marker)));
        long id = mine.get(0).path("id").asLong();

        JsonNode unread = Http.json(admin.send("PATCH", "/nfirapi/messages/" + id, "{\"readFlag\":false}"));
        assertFalse(unread.path("readFlag").asBoolean(), unread::toString);
        List<String> unreadList = texts(search(admin, "readFlag=false&afterDate=" + start));
        assertEquals(List.of(unread.path("message").asText()),
                unreadList.stream().filter(t -> t.contains(marker)).toList(), unreadList::toString);
        assertTrue(Http.json(admin.send("POST", "/nfirapi/messages/" + id, "{\"readFlag\":true}")).path("readFlag").asBoolean());
        admin.send("PATCH", "/nfirapi/messages/" + id, "{\"readFlag\":false}");
        assertEquals(204, admin.send("POST", "/nfirapi/messages/control/readAll", null).statusCode());
        assertEquals(0, search(admin, "readFlag=false&afterDate=" + start).path("total").asInt());

        String csv = admin.get("/nfirapi/messages.csv").body();
        assertTrue(csv.contains("client id " + marker + "-1") && csv.contains("client id " + marker + "-2"), csv);
        assertEquals("Invalid parameter value: yesterday",
                search(admin, "afterDate=yesterday").path("message").asText());
    }
}
