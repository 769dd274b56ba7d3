/*
 * Stand-in of the push-video SDK's server, the host that co.valnoren.pvnsdk.Sourse.initialize
 * stores as the SDK's "domain". A small HTTP server on 127.0.0.1 that does the endpoints' work on
 * data it holds (SdkData): the projects, policies, campaigns and videos of sdk-data.json, the
 * installs it registers and the access tokens it issues for a known project key, the
 * subscriptions, sensations and device logs it receives. Endpoints: POST 2/install (register),
 * PUT 2/install (update targets, custom attributes, interval), GET 2/policy, GET 2/campaign,
 * GET 2/feed (limit, bookmark), POST 2/sensation, POST 2/device_log (text, gzip or not),
 * POST 2/subscription, and GET of the media and thumbnail files the videos name (small placeholders:
 * a few bytes for a video, a plain image for a thumbnail). The access token comes in the query or the JSON body; an unknown one is
 * answered 401, an unknown project key 403. An error answers its HTTP status with
 * {"message": text}.
 */
package com.sytatec.stub.sdkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public final class SdkServer {

    /** An install the server registered: what the SDK sent at install and in later updates. */
    public static final class Install {
        public final long installId;
        public final String accessToken;
        public final String projectKey;
        /** The install request's fields (device, app, locale, ...). */
        public final JsonObject attributes;
        public final JsonObject custom = new JsonObject();
        public final JsonObject targets = new JsonObject();
        public JsonArray userInterval;
        public JsonObject subscription;
        public long subscriptionId = -1;
        /** Install updates (PUT 2/install) received. */
        public int updates;

        Install(long installId, String accessToken, String projectKey, JsonObject attributes) {
            this.installId = installId;
            this.accessToken = accessToken;
            this.projectKey = projectKey;
            this.attributes = attributes;
        }
    }

    private static SdkServer running;

    private final HttpServer server;
    private final SdkData data;
    private final List<String> requests = new ArrayList<>();

    private SdkServer(int port) throws IOException {
        data = SdkData.load();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server on a free port with fresh data; returns its base URL. */
    public static String start() throws IOException {
        return start(0);
    }

    /**
     * Starts the server on the given port (0: a free one) with the data file's data, stopping one
     * that runs; returns its base URL, http://127.0.0.1:PORT/.
     */
    public static synchronized String start(int port) throws IOException {
        stop();
        running = new SdkServer(port);
        return baseUrl();
    }

    /** The running server's base URL, or null. */
    public static synchronized String baseUrl() {
        return running == null ? null
                : "http://127.0.0.1:" + running.server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /** The requests the running server received, oldest first, as "METHOD path". */
    public static List<String> requests() {
        SdkServer server = current();
        synchronized (server) {
            return new ArrayList<>(server.requests);
        }
    }

    /** The installs the running server registered, oldest first. */
    public static List<Install> installs() {
        SdkServer server = current();
        synchronized (server) {
            return server.data.installs();
        }
    }

    /** The sensations uploaded to the running server, oldest first, each with its install_id. */
    public static List<JsonObject> sensations() {
        SdkServer server = current();
        synchronized (server) {
            return server.data.sensations();
        }
    }

    /** The device logs uploaded to the running server, oldest first. */
    public static List<String> deviceLogs() {
        SdkServer server = current();
        synchronized (server) {
            return server.data.deviceLogs();
        }
    }

    /** The policy of the project with this key, held by the running server; a test may change it. */
    public static JsonObject policy(String projectKey) {
        SdkServer server = current();
        synchronized (server) {
            return server.data.projectPolicy(projectKey);
        }
    }

    /** Runs the server alone: {@code main [port]}. */
    public static void main(String[] args) throws IOException {
        System.out.println("SDK server stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    private static synchronized SdkServer current() {
        if (running == null) {
            throw new IllegalStateException("The SDK server stand-in is not running");
        }
        return running;
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] file = null;
        synchronized (this) {
            if ("GET".equals(exchange.getRequestMethod())) {
                file = data.file(exchange.getRequestURI().getPath().replaceFirst("^/+", ""));
                if (file != null) {
                    requests.add("GET " + exchange.getRequestURI().getPath().replaceFirst("^/+", ""));
                }
            }
        }
        if (file != null) {
            exchange.getResponseHeaders().set("Content-Type",
                    exchange.getRequestURI().getPath().endsWith(".jpg") ? "image/jpeg" : "video/mp4");
            exchange.sendResponseHeaders(200, file.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(file);
            }
            return;
        }
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                answer = route(exchange).toString();
            }
        } catch (SdkData.ApiError e) {
            status = e.status;
            answer = message(e.getMessage());
        } catch (JsonParseException e) {
            status = 400;
            answer = message("The request body is not valid JSON.");
        } catch (RuntimeException e) {
            status = 500;
            answer = message(String.valueOf(e));
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException, SdkData.ApiError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        List<String> tokens = query.get("access_token");
        String token = tokens == null ? null : tokens.get(0);
        requests.add(method + " " + path);
        if ("POST".equals(method) && "2/install".equals(path)) {
            return data.createInstall(body(exchange));
        } else if ("PUT".equals(method) && "2/install".equals(path)) {
            return data.updateInstall(token, body(exchange));
        } else if ("GET".equals(method) && "2/policy".equals(path)) {
            return data.policy(token);
        } else if ("GET".equals(method) && "2/campaign".equals(path)) {
            return data.campaign(token);
        } else if ("GET".equals(method) && "2/feed".equals(path)) {
            return data.feed(token, query, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        } else if ("POST".equals(method) && "2/sensation".equals(path)) {
            return data.sensation(body(exchange));
        } else if ("POST".equals(method) && "2/device_log".equals(path)) {
            return data.deviceLog(token, text(exchange));
        } else if ("POST".equals(method) && "2/subscription".equals(path)) {
            return data.subscription(token, body(exchange));
        }
        throw new SdkData.ApiError(404, "No endpoint " + method + " " + path + ".");
    }

    private static String text(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static JsonObject body(HttpExchange exchange) throws IOException, SdkData.ApiError {
        JsonElement body = JsonParser.parseString(text(exchange));
        if (!body.isJsonObject()) {
            throw new SdkData.ApiError(400, "The request body must be a JSON object.");
        }
        return body.getAsJsonObject();
    }

    private static Map<String, List<String>> parseQuery(String rawQuery) {
        Map<String, List<String>> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (!pair.isEmpty()) {
                    int eq = pair.indexOf('=');
                    String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                    String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                    query.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
                }
            }
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message.toString();
    }
}
