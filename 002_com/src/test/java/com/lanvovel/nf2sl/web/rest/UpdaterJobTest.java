/*
 * Drives the updater API from both sides against a running server. An admin session mints a token
 * for the machine user "updater", and a second session logs in with it to register an updater with
 * a random UID and agent ids, then sends keepalives, messages and task answers. Server tasks
 * arrive on the updater's websocket and are collected by Inbox; calls that block until the updater
 * answers are started with async, so the test thread can read the task, answer it, and only then
 * join the future. Steps whose REST routes are refused are run directly on IUpdaterService or
 * IDataSetService beans taken from the launcher's Spring context.
 */
package com.lanvovel.nf2sl.web.rest;

import static com.lanvovel.nf2sl.launcher.Http.json;
import static com.lanvovel.nf2sl.launcher.ModulePackage.kron;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchList;
import static com.lanvovel.nf2sl.launcher.ModulePackage.watchLists;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanvovel.nf2sl.launcher.Http;
import com.lanvovel.nf2sl.launcher.Launcher;
import com.lanvovel.nf2sl.launcher.ModulePackage;
import com.lanvovel.nf2sl.service.IAgentListener;
import com.lanvovel.nf2sl.service.IDataSetService;
import com.lanvovel.nf2sl.service.IUpdaterService;
import com.lanvovel.nf2sl.service.entity.ConfigurableAgent;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/**
 * Updaters and agents as the UI (admin) sees them, and the updater's side: its REST calls as the machine user
 * "updater" and the tasks it gets on /subscribe/updaters/{uuid}.
 */
class UpdaterJobTest {

    /**
     * Parses websocket text frames into JSON for the Inbox queues.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void updaterRegistersReportsAndAnswersItsTasks() throws Exception {
        Http admin = Http.admin();
        Http upd = updater(admin);
        // A random UID per test keeps the updaters of separate tests and runs apart.
        String uid = "upd-" + UUID.randomUUID();
        int id = agentId();
        HttpResponse<String> reg = register(upd, uid, id, 1);
        assertEquals(201, reg.statusCode(), reg::body);
        assertTrue(reg.headers().firstValue("Location").orElse("").endsWith("/nfirapi/updaters/" + uid));
        // Statuses come in the order of the registered agents: the one with a watch list first,
        // the one naming module 10103 second.
        assertEquals("DISABLED", json(reg).at("/agents/0/status").asText(), reg::body);
        assertEquals("NO_MODULE", json(reg).at("/agents/1/status").asText(), reg::body);
        String base = "/nfirapi/updaters/" + uid;
        // A keepalive is a GET answering 204 with no body.
        assertEquals(204, upd.get(base + "/keepalive").statusCode());
        HttpResponse<String> note = upd.send("POST", base + "/messages",
                "{\"code\":200,\"level\":\"INFO\",\"message\":\"hello " + uid + "\"}");
        assertTrue(note.headers().firstValue("Location").orElse("").contains("/nfirapi/messages/"), note::toString);

        // the UI's list upload (behind the licence check) becomes the records the updater reads for its agent
        Launcher.get().spring().getBean(IUpdaterService.class).uploadAgentListParams(id, 1,
                new ByteArrayInputStream("h1.example,pw1\nh2.example,pw2\n".getBytes()));
        // The data set id comes from the registration response, not from a separate lookup.
        HttpResponse<String> records = upd.get(base + "/agents/" + id + "/datasets/"
                + json(reg).at("/agents/0/watchLists/0/dataSet/id").asLong() + "/datarecords");
        assertEquals(2, json(records).path("total").asInt(), records::body);
        assertTrue(records.body().contains("h2.example") && records.body().contains("pw2"), records::body);

        // The Inbox exists before the socket opens, so no task is lost between connect and the
        // first read.
        Inbox tasks = new Inbox();
        WebSocket socket = online(upd, uid, tasks);
        try {
            // the UI's certificate list goes to the updater as a task; its answer comes back as the list
            CompletableFuture<HttpResponse<String>> certs = async(() -> admin.get(base + "/certs"));
            // Tasks are the messages carrying a taskId; other messages on the socket are skipped.
            JsonNode task = tasks.next(m -> m.has("taskId"));
            assertEquals("CERT_REQUEST", task.at("/content/actionElement/action").asText(), task::toString);
            answer(upd, uid, task, "{\"listElement\":{\"items\":[{\"alias\":\"ca1\"},{\"alias\":\"ca2\"}]}}");
            JsonNode list = json(certs.get(60, SECONDS));
            assertEquals("ca1 ca2", list.at("/items/0/alias").asText() + " " + list.at("/items/1/alias").asText(),
                    list::toString);

            // an agent's run status (task 1) is kept for the UI, which gets it when it connects
            assertEquals(204, upd.send("POST", base + "/taskResponse", "{\"taskId\":1,\"content\":{\"agentTaskResult\":"
                    + "{\"agentId\":" + id + ",\"code\":100,\"message\":\"running\"}}}").statusCode());
            Inbox ui = new Inbox();
            WebSocket uiSocket = admin.websocket("/subscribe/messages", null, ui);
            // The status posted before the UI socket opened still reaches it, tagged with the
            // updater's UID.
            JsonNode running = ui.next(m -> m.at("/content/agentTaskResult/agentId").asInt() == id);
            assertEquals(uid, running.at("/content/agentTaskResult/updaterId").asText(), running::toString);
            // the updater leaving clears its agents' statuses in the UI
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
            assertNotNull(ui.next(m -> m.at("/content/agentTaskResult/agentId").asInt() == id
                    && m.at("/content/agentTaskResult/code").asInt() == 200));
            uiSocket.abort();
        } finally {
            socket.abort();
        }
    }

    @Test
    void updaterMistakesGetTheirOwnErrors() throws Exception {
        Http admin = Http.admin();
        Http upd = updater(admin);
        String uid = "upd-" + UUID.randomUUID();
        int id = agentId();
        // Each refused registration is checked before the valid one, so the refusals are not
        // shadowed by an existing updater.
        assertTrue(register(upd, uid, id, 99).body().contains("Incompatible NFO 1 and EDFN 99 REST API versions"));
        assertTrue(register(admin, uid, id, 1).body().contains("Invalid user role: ROLE_ADMIN"));
        assertEquals(201, register(upd, uid, id, 1).statusCode());
        String base = "/nfirapi/updaters/" + uid;

        // Task 7 was never issued, so the log upload is rejected.
        HttpResponse<String> logs = upd.upload(base + "/7/logs", "file", "logs.zip", new byte[] {1});
        assertTrue(logs.body().contains("Task not found: 7"), logs::body);
        // An empty operation list is accepted; one naming watch list 1 is not, because this agent
        // has no module watch list.
        assertEquals(204, upd.send("POST", base + "/agents/" + id + "/dataSetOps", "{\"items\":[]}").statusCode());
        HttpResponse<String> ops = upd.send("POST", base + "/agents/" + id + "/dataSetOps",
                "{\"items\":[{\"id\":1,\"operation\":\"SET\",\"values\":[\"10.0.0.1\"]}]}");
        assertTrue(ops.body().contains("Watch list not found."), ops::body);
        // SNMP credentials for the updater sit behind the licence check
        assertRefused(upd.get(base + "/snmp/credentials"));
    }

    @Test
    void moduleAgentRecordsGoInAndOut() throws Exception {
        Http admin = Http.admin();
        // Installs module 9201 with rule 92011 and one watch list whose data set starts with two
        // addresses.
        byte[] zip = new ModulePackage(9201, "upd-job set").rule(92011, "upd-job rule", true, kron(1, "Poll", 10, 600, 60)
                + watchLists(watchList(1, "Hosts", "8:4:ip"))).dataSet(92011, 1, "10.0.0.1\n10.0.0.2\n").zip();
        assertEquals(201, admin.upload("/nfirapi/rulesets", "ruleSetFile", "j20.zip", zip).statusCode());
        Http upd = updater(admin);
        String uid = "upd-" + UUID.randomUUID();
        int id = agentId();
        // This agent refers to module 92011's watch list 1 rather than carrying its own.
        HttpResponse<String> reg = upd.send("POST", "/nfirapi/updaters", "{\"updaterUID\":\"" + uid
                + "\",\"version\":\"2.9.0\",\"apiVersion\":1,\"agents\":[{\"id\":" + id
                + ",\"moduleId\":92011,\"watchListId\":1,\"enabled\":true,\"defaultCronExpr\":\"0 0 * * * ?\"}]}");
        assertEquals(201, reg.statusCode(), reg::body);
        String base = "/nfirapi/updaters/" + uid + "/agents/" + id;

        // the updater's own list upload and data set rewrite sit behind the licence check
        assertRefused(upd.upload(base + "/datarecords", "fileInput", "r.csv", "10.0.0.3\n".getBytes()));
        IUpdaterService service = Launcher.get().spring().getBean(IUpdaterService.class);
        // Three lines give a total of 3, not 5, so the import replaces the two initial records.
        service.importDataRecords(id, new ByteArrayInputStream("10.0.0.3\n10.0.0.4\n10.0.0.5\n".getBytes()));
        JsonNode set = json(admin.get("/nfirapi/rulemodules/92011")).at("/watchLists/0/dataSet");
        assertEquals(3, set.path("total").asInt(), set::toString);
        long ds = set.path("id").asLong();
        assertRefused(upd.upload(base + "/datasets/" + ds + "/datarecords", "fileInput", "r.csv", "1".getBytes()));
        Launcher.get().spring().getBean(IDataSetService.class).importDataRecords(ds,
                new ByteArrayInputStream("10.0.0.3\n10.0.0.7\n".getBytes()));

        HttpResponse<String> ops = upd.send("POST", base + "/dataSetOps", "{\"items\":[{\"operation\":\"SET\","
                + "\"values\":[\"10.0.0.6\"]},{\"operation\":\"UNSET\",\"values\":[\"10.0.0.3\"]}]}");
        assertEquals(204, ops.statusCode(), ops::body);
        HttpResponse<String> records = upd.get(base + "/datasets/" + ds + "/datarecords");
        assertEquals(2, json(records).path("total").asInt(), records::body);
        assertTrue(records.body().contains("\"10.0.0.6\"") && records.body().contains("\"10.0.0.7\"")
                && !records.body().contains("10.0.0.3"), records::body);
    }

    @Test
    void adminSeesAndControlsUpdatersAndAgents() throws Exception {
        Http admin = Http.admin();
        Http upd = updater(admin);
        String uid = "upd-" + UUID.randomUUID();
        int id = agentId();
        assertEquals(201, register(upd, uid, id, 1).statusCode());
        String base = "/nfirapi/updaters/" + uid;

        assertTrue(admin.get("/nfirapi/updaters").body().contains("\"updaterUID\":\"" + uid + "\""));
        assertEquals(2, json(admin.get(base)).path("agents").size());
        assertEquals(2, json(admin.get(base + "/agents")).path("total").asInt());
        // The name "A" + id comes from the registration body.
        assertEquals("A" + id, json(admin.get(base + "/agents/" + id)).path("name").asText());
        String agents = admin.get("/nfirapi/agents").body();
        assertTrue(agents.contains("/nfirapi/agents/" + id + "\"") && agents.contains("/nfirapi/agents/" + (id + 1)));
        assertEquals("NO_MODULE", json(admin.get("/nfirapi/agents/" + (id + 1))).path("status").asText());
        // id + 2 was never registered; agentId keeps other tests' ids from landing here.
        assertEquals(404, admin.get("/nfirapi/agents/" + (id + 2)).statusCode());

        // agent control sits behind the licence check: refused over REST, tried behind it with the updater online
        assertRefused(admin.send("POST", base + "/agents/" + id + "/control/start", null));
        assertRefused(admin.send("PUT", "/nfirapi/agents/" + id, "{\"cronExpr\":\"0 * * * ?\"}"));
        IUpdaterService service = Launcher.get().spring().getBean(IUpdaterService.class);
        Inbox tasks = new Inbox();
        WebSocket socket = online(upd, uid, tasks);
        try {
            // Run-now sends an agent update with cronExpr "now"; it is matched by its content, not
            // by a taskId.
            service.runNow(id, false);
            assertTrue(tasks.next(m -> m.has("content")).at("/content/agent/cronExpr").asText().equals("now"));
            // The reset waits for the updater's answer and then holds the default cron from the
            // registration.
            CompletableFuture<ConfigurableAgent> reset = async(() -> service.resetAgent(id));
            JsonNode task = tasks.next(m -> m.has("taskId"));
            assertEquals(id, task.at("/content/agent/id").asInt(), task::toString);
            answer(upd, uid, task, null);
            assertEquals("0 0/5 * * * ?", reset.get(60, SECONDS).getCronExpr());

            // certificates travel to the updater, which confirms them; an empty alias is refused first
            CompletableFuture<HttpResponse<String>> put = async(() ->
                    admin.upload(base + "/certs", "file", "ca.pem", "PEM".getBytes(), "alias", "ca3"));
            task = tasks.next(m -> m.has("taskId"));
            assertEquals("ca3", task.at("/content/certificateUpload/alias").asText(), task::toString);
            answer(upd, uid, task, null);
            assertEquals(204, put.get(60, SECONDS).statusCode());
            CompletableFuture<HttpResponse<String>> del = async(() -> admin.send("DELETE", base + "/certs/ca3", null));
            task = tasks.next(m -> m.has("taskId"));
            assertEquals("ca3", task.at("/content/certificateDelete/alias").asText(), task::toString);
            // While the delete task is still open, an empty alias is refused at once without
            // creating a task.
            assertTrue(admin.upload(base + "/certs", "file", "ca.pem", "PEM".getBytes(), "alias", "").body()
                    .contains("Alias is required field"));
            answer(upd, uid, task, null);
            assertEquals(204, del.get(60, SECONDS).statusCode());

            // An updater is not deleted while its socket is connected.
            assertTrue(admin.send("DELETE", base, null).body().contains("currently connected"));
        } finally {
            socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
        // The server notices the close asynchronously, so the delete is retried every 500 ms for
        // up to 30 s.
        long end = System.currentTimeMillis() + 30_000;
        while (admin.send("DELETE", base, null).statusCode() != 204 && System.currentTimeMillis() < end) {
            Thread.sleep(500);
        }
        assertFalse(admin.get("/nfirapi/updaters").body().contains(uid));
        assertEquals(204, admin.send("POST", "/nfirapi/updaters/restart", null).statusCode());
    }

    /** A session of the machine user "updater" with a fresh token, as the updater program calls. */
    private static Http updater(Http admin) throws Exception {
        // A new token is minted for each session.
        String token = json(admin.get("/nfirapi/admin/user/updater/access_token/new")).path("token").asText();
        Http upd = new Http(Launcher.get()).userAgent("nfi-updater/2.9.0");
        // A successful login answers with a 302 redirect.
        assertEquals(302, upd.login("updater", token).statusCode());
        return upd;
    }

    /** The updater's websocket, once the server counts it as connected. */
    private static WebSocket online(Http upd, String uid, Inbox tasks) throws Exception {
        WebSocket socket = upd.websocket("/subscribe/updaters/" + uid, "wAsync/2.1", tasks);
        IAgentListener agents = Launcher.get().spring().getBean(IAgentListener.class);
        // Waits up to 100 × 100 ms = 10 s; the socket is returned even if the server never counts
        // it, and later steps then fail.
        for (int i = 0; i < 100 && !agents.isAvailable(uid); i++) {
            Thread.sleep(100);
        }
        return socket;
    }

    private static int agentId() {
        // Values from 4,000 to 3,999,996 that are multiples of 4, so id + 1 to id + 3 never equal
        // another call's id.
        return ThreadLocalRandom.current().nextInt(1000, 1_000_000) * 4;
    }

    /** An agent with a configuration list (host, password) and no watch list, one of a module not installed. */
    private static HttpResponse<String> register(Http http, String uid, int id, int apiVersion) throws Exception {
        // Two agents: the first with a watch list template of two fields named Host and Password,
        // the second naming module 10103's watch list 1 with no template.
        return http.send("POST", "/nfirapi/updaters", "{\"updaterUID\":\"" + uid + "\",\"version\":\"2.9.0\","
                + "\"apiVersion\":" + apiVersion + ",\"agents\":[{\"id\":" + id + ",\"name\":\"A" + id
                + "\",\"defaultCronExpr\":\"0 0/5 * * * ?\",\"enabled\":true,\"watchLists\":[{\"id\":1,\"name\":\"hosts\","
                + "\"template\":{\"originTemplate\":{\"type\":\"IPFIX\",\"fields\":[{\"field\":{\"id\":94,"
                + "\"enterpriseNumber\":0},\"length\":255},{\"field\":{\"id\":999,\"enterpriseNumber\":39001},"
                + "\"length\":255}]},\"fieldOptions\":[{\"name\":\"Host\"},{\"name\":\"Password\"}]}}]},{\"id\":" + (id + 1)
                + ",\"moduleId\":10103,\"watchListId\":1,\"defaultCronExpr\":\"0 0 * * * ?\"}]}");
    }

    private static void answer(Http upd, String uid, JsonNode task, String content) throws Exception {
        // The taskId node is copied as its JSON text; content is left out when null.
        HttpResponse<String> r = upd.send("POST", "/nfirapi/updaters/" + uid + "/taskResponse", "{\"taskId\":"
                + task.path("taskId") + ",\"logMessage\":{\"code\":200,\"level\":\"INFO\",\"message\":\"done\"}"
                + (content != null ? ",\"content\":" + content : "") + "}");
        assertEquals(204, r.statusCode(), r::body);
    }

    /** The licence stand-in refuses: LicenseManager fails to load, and the call ends in that error. */
    private static void assertRefused(HttpResponse<String> response) {
        assertEquals(500, response.statusCode());
        assertTrue(response.body().contains("LicenseManager"), response::body);
    }

    private static <T> CompletableFuture<T> async(Callable<T> call) {
        // Checked exceptions are wrapped so the call can run as a Supplier on the common pool;
        // get() then reports them as the cause.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return call.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** JSON messages of a websocket; Atmosphere's padding and pings are skipped. */
    private static final class Inbox implements WebSocket.Listener {

        /**
         * Complete JSON messages in arrival order; part buffers the fragments of one message.
         */
        private final BlockingQueue<JsonNode> messages = new LinkedBlockingQueue<>();
        private final StringBuilder part = new StringBuilder();

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            part.append(data);
            // Fragments are joined until the last one, then the buffer is cleared for the next
            // message.
            if (last) {
                String text = part.toString().trim();
                part.setLength(0);
                // Only text starting with "{" is parsed; anything else is dropped.
                if (text.startsWith("{")) {
                    try {
                        messages.add(MAPPER.readTree(text));
                    } catch (Exception e) {
                        throw new IllegalStateException(text, e);
                    }
                }
            }
            // Asks for the next message; without it the socket delivers no more.
            socket.request(1);
            // Null tells the socket the data may be released right away.
            return null;
        }

        JsonNode next(Predicate<JsonNode> wanted) throws InterruptedException {
            // One 30 s deadline for the whole search; messages that don't match are consumed and
            // lost.
            long end = System.currentTimeMillis() + 30_000;
            // Each poll waits only for the time left, and a null on timeout ends the loop.
            for (JsonNode m; (m = messages.poll(end - System.currentTimeMillis(), MILLISECONDS)) != null;) {
                if (wanted.test(m)) {
                    return m;
                }
            }
            throw new AssertionError("no such message in 30 s");
        }
    }
}
