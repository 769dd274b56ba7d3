/*
 * Stand-in of the media API server, the host behind the app's Retrofit interface
 * au.com.dallazo.net.media.MediaApi. A small HTTP server on 127.0.0.1 that does the endpoints'
 * work on data it holds (MediaData): the channels, categories, content items, access rules and
 * users of media-data.json, the users it creates, the sessions, play tokens and asset views it
 * issues, the reset requests it records. Endpoints: POST v1/user-session (sign in), POST v1/user
 * (create user), POST v2/user/temporaryToken (password reset), GET v1/content, GET
 * v1/content/{id}/relation/radio, GET v1/content-list/{id}, GET v2/ContentAvailabilityrule, GET
 * v2/UserAccess/{userId}, POST v2/content-asset-view, POST report/asset-view and
 * report/asset-view-journal, and GET whatIsMyCountry (the geolocation function, which the app reaches
 * at the geo.url setting). An error answers its HTTP status with {"message": text}. A user's access
 * answers the ids the app checks: each held channel's id and its items' ids. The back end's grant
 * for an approved purchase reaches it in this process: the Functions stand-in's
 * verifyAndActivateSubscription calls grantAccess.
 */
package au.com.dallazo.stub.mediaapi;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaApiServer {

    /** A recorded v2/user/temporaryToken request and the temporary token issued for it. */
    public static final class ResetRequest {
        public final String type;
        public final String email;
        public final int idUser;
        public final String token;

        ResetRequest(String type, String email, int idUser, String token) {
            this.type = type;
            this.email = email;
            this.idUser = idUser;
            this.token = token;
        }
    }

    private static final Pattern RADIO_RELATION = Pattern.compile("v1/content/(\\d+)/relation/radio");
    private static final Pattern CONTENT_LIST = Pattern.compile("v1/content-list/(\\d+)");
    private static final Pattern USER_ACCESS = Pattern.compile("v2/UserAccess/(\\d+)");
    private static final String X_AUTH_TOKEN = "X-Auth-Token";

    private static MediaApiServer running;

    private final HttpServer server;
    private final MediaData data;

    private MediaApiServer(int port) throws IOException {
        data = MediaData.load();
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
        running = new MediaApiServer(port);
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

    /** The password reset requests the running server recorded, oldest first. */
    public static synchronized List<ResetRequest> resetRequests() {
        if (running == null) {
            return new ArrayList<>();
        }
        synchronized (running) {
            return running.data.resetRequests();
        }
    }

    /**
     * Grants the user access to the content (a channel: its items too) until the given time, for
     * an approved purchase; false when no server runs or it knows no such user or content.
     */
    public static synchronized boolean grantAccess(int userId, int contentId, Instant until) {
        if (running == null) {
            return false;
        }
        synchronized (running) {
            return running.data.grantAccess(userId, contentId, until);
        }
    }

    /** Runs the server alone: {@code main [port]}. */
    public static void main(String[] args) throws IOException {
        System.out.println("Media API stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            synchronized (this) {
                answer = route(exchange).toString();
            }
        } catch (MediaData.ApiError e) {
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

    private JsonElement route(HttpExchange exchange) throws IOException, MediaData.ApiError {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, List<String>> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String token = exchange.getRequestHeaders().getFirst(X_AUTH_TOKEN);
        Matcher matcher;
        if ("POST".equals(method) && "v1/user-session".equals(path)) {
            return data.signIn(body(exchange));
        } else if ("POST".equals(method) && "v1/user".equals(path)) {
            return data.createUser(body(exchange));
        } else if ("POST".equals(method) && "v2/user/temporaryToken".equals(path)) {
            return data.requestTemporaryToken(body(exchange));
        } else if ("GET".equals(method) && "v1/content".equals(path)) {
            return data.queryContent(query);
        } else if ("GET".equals(method) && (matcher = RADIO_RELATION.matcher(path)).matches()) {
            return data.radioRelation(Integer.parseInt(matcher.group(1)), query);
        } else if ("GET".equals(method) && (matcher = CONTENT_LIST.matcher(path)).matches()) {
            return data.contentList(Integer.parseInt(matcher.group(1)));
        } else if ("GET".equals(method) && "v2/ContentAvailabilityrule".equals(path)) {
            return data.contentAvailabilityRules(query);
        } else if ("GET".equals(method) && (matcher = USER_ACCESS.matcher(path)).matches()) {
            return data.userAccess(token, Integer.parseInt(matcher.group(1)));
        } else if ("POST".equals(method) && "v2/content-asset-view".equals(path)) {
            return data.contentAssetView(token, body(exchange));
        } else if ("POST".equals(method) && "report/asset-view".equals(path)) {
            return data.reportAssetView(body(exchange));
        } else if ("POST".equals(method) && "report/asset-view-journal".equals(path)) {
            return data.reportAssetViewJournal(body(exchange));
        } else if ("GET".equals(method) && "whatIsMyCountry".equals(path)) {
            return data.country(exchange.getRemoteAddress().getAddress());
        }
        throw new MediaData.ApiError(404, "No endpoint " + method + " " + path + ".");
    }

    private static JsonObject body(HttpExchange exchange) throws IOException, MediaData.ApiError {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonElement body = JsonParser.parseString(text);
        if (!body.isJsonObject()) {
            throw new MediaData.ApiError(400, "The request body must be a JSON object.");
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
