package com.lanvovel.nf2sl.launcher;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * HTTP on the launcher's web application in one session (its cookie kept; redirects not followed): form login, JSON
 * calls and multipart upload. Paths start at the root context, e.g. "/nfirapi/version".
 */
public class Http {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Launcher launcher;
    private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    private String userAgent;

    public Http(Launcher launcher) {
        this.launcher = launcher;
    }

    /** A session of admin with the password of a fresh database, on the shared launcher. */
    public static Http admin() throws Exception {
        Http http = new Http(Launcher.get());
        HttpResponse<String> login = http.login("admin", "changeme");
        String target = login.headers().firstValue("Location").orElse("");
        if (login.statusCode() != 302 || target.contains("/login")) {
            throw new IllegalStateException("admin login refused: " + login.statusCode() + " " + target);
        }
        return http;
    }

    /** Sends this User-Agent from now on (the client's own when not set). */
    public Http userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    /** A websocket on a /subscribe path in this session; "Content-Type" asks Atmosphere for JSON messages. */
    public WebSocket websocket(String path, String userAgent, WebSocket.Listener listener) {
        WebSocket.Builder ws = client.newWebSocketBuilder();
        if (userAgent != null) {
            ws.header("User-Agent", userAgent);
        }
        return ws.buildAsync(URI.create("ws://127.0.0.1:" + launcher.port + path
                + "?X-Atmosphere-Transport=websocket&Content-Type=application/json"), listener).join();
    }

    /** POST /login with j_username / j_password: 302 to /nfirapi/ when accepted, to /login?error when not. */
    public HttpResponse<String> login(String user, String password) throws Exception {
        return send("POST", "/login", "application/x-www-form-urlencoded", BodyPublishers.ofString(
                "j_username=" + URLEncoder.encode(user, UTF_8) + "&j_password=" + URLEncoder.encode(password, UTF_8)));
    }

    public HttpResponse<String> get(String path) throws Exception {
        return send("GET", path, null, BodyPublishers.noBody());
    }

    /** POST, PUT, PATCH or DELETE with a JSON body (none when null). */
    public HttpResponse<String> send(String method, String path, String json) throws Exception {
        return json == null ? send(method, path, null, BodyPublishers.noBody())
                : send(method, path, "application/json", BodyPublishers.ofString(json));
    }

    /** POST multipart/form-data with the given text fields (name, value, name, value...) and one file part. */
    public HttpResponse<String> upload(String path, String field, String fileName, byte[] content, String... texts)
            throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < texts.length; i += 2) {
            fields.put(texts[i], texts[i + 1]);
        }
        return multipart("POST", path, fields, field, Map.of(fileName, content), "application/octet-stream");
    }

    /** POST multipart/form-data with a file part of the given field for each file name. */
    public HttpResponse<String> upload(String path, String field, Map<String, byte[]> files) throws Exception {
        return multipart("POST", path, Map.of(), field, files, "application/octet-stream");
    }

    /** POST or PUT multipart/form-data with text parts, then one CSV file part. */
    public HttpResponse<String> upload(String method, String path, Map<String, String> texts, String field,
            String fileName, byte[] content) throws Exception {
        return multipart(method, path, texts, field, Map.of(fileName, content), "text/csv");
    }

    private HttpResponse<String> multipart(String method, String path, Map<String, String> texts, String field,
            Map<String, byte[]> files, String fileType) throws Exception {
        String boundary = "nfi-" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        texts.forEach((name, value) -> head.append("--").append(boundary)
                .append("\r\nContent-Disposition: form-data; name=\"").append(name).append("\"\r\n\r\n")
                .append(value).append("\r\n"));
        List<BodyPublisher> body = new ArrayList<>();
        files.forEach((fileName, content) -> {
            body.add(BodyPublishers.ofString(head + "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                    + field + "\"; filename=\"" + fileName + "\"\r\nContent-Type: " + fileType + "\r\n\r\n"));
            body.add(BodyPublishers.ofByteArray(content));
            body.add(BodyPublishers.ofString("\r\n"));
            head.setLength(0);
        });
        body.add(BodyPublishers.ofString("--" + boundary + "--\r\n"));
        return send(method, path, "multipart/form-data; boundary=" + boundary,
                BodyPublishers.concat(body.toArray(BodyPublisher[]::new)));
    }

    /** GET with header name / value pairs in place of the JSON Accept header; the body as bytes. */
    public HttpResponse<byte[]> getBytes(String path, String... headers) throws Exception {
        return client.send(HttpRequest.newBuilder(launcher.uri(path)).headers(headers).build(),
                BodyHandlers.ofByteArray());
    }

    public static JsonNode json(HttpResponse<String> response) throws Exception {
        return MAPPER.readTree(response.body());
    }

    public HttpResponse<String> send(String method, String path, String type, BodyPublisher body) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(launcher.uri(path)).method(method, body)
                .header("Accept", "application/json");
        if (userAgent != null) {
            request.header("User-Agent", userAgent);
        }
        if (type != null) {
            request.header("Content-Type", type);
        }
        return client.send(request.build(), BodyHandlers.ofString());
    }
}
