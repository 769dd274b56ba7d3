/*
 * Data of the SDK server stand-in (see SdkServer): the projects (keys, policies, campaigns) and
 * videos read from sdk-data.json, the installs it registers and the access tokens it issues, the
 * subscriptions, sensations and device logs it receives, and the endpoints' work on them.
 */
package com.sytatec.stub.sdkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

final class SdkData {

    static final String DATA_FILE = "sdk-data.json";

    /** An answer other than 200: the HTTP status and the message the SDK logs. */
    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<String, JsonObject> projects = new HashMap<>();
    private final List<JsonObject> videos = new ArrayList<>();
    private final List<SdkServer.Install> installs = new ArrayList<>();
    private final Map<String, SdkServer.Install> tokens = new HashMap<>();
    private final List<JsonObject> sensations = new ArrayList<>();
    private final List<String> deviceLogs = new ArrayList<>();
    private long nextInstallId = 1;
    private long nextSubscriptionId = 1;
    private int nextReceipt = 1;

    static SdkData load() throws IOException {
        InputStream in = SdkData.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException(DATA_FILE + " is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            SdkData data = new SdkData();
            for (JsonElement project : root.getAsJsonArray("projects")) {
                data.projects.put(project.getAsJsonObject().get("project_key").getAsString(), project.getAsJsonObject());
            }
            for (JsonElement video : root.getAsJsonArray("videos")) {
                data.videos.add(video.getAsJsonObject());
            }
            return data;
        }
    }

    /** POST 2/install: registers an install of a known project and issues its access token. */
    JsonObject createInstall(JsonObject request) throws ApiError {
        String projectKey = string(request, "project_key");
        if (projectKey == null || projectKey.isEmpty()) {
            throw new ApiError(400, "project_key is required.");
        }
        JsonObject project = projects.get(projectKey);
        if (project == null) {
            throw new ApiError(403, "Unknown project key " + projectKey + ".");
        }
        SdkServer.Install install = new SdkServer.Install(nextInstallId++, UUID.randomUUID().toString(),
                projectKey, request.deepCopy());
        installs.add(install);
        tokens.put(install.accessToken, install);
        JsonObject answer = new JsonObject();
        answer.add("install", installView(install));
        answer.add("policy", project.getAsJsonObject("policy").deepCopy());
        return answer;
    }

    /** PUT 2/install: stores the targets, custom attributes and notification interval sent. */
    JsonObject updateInstall(String token, JsonObject request) throws ApiError {
        SdkServer.Install install = install(token != null ? token : string(request, "access_token"));
        if (request.has("targets") && request.get("targets").isJsonObject()) {
            for (Map.Entry<String, JsonElement> target : request.getAsJsonObject("targets").entrySet()) {
                install.targets.add(target.getKey(), target.getValue());
            }
        }
        if (request.has("custom") && request.get("custom").isJsonObject()) {
            for (Map.Entry<String, JsonElement> custom : request.getAsJsonObject("custom").entrySet()) {
                install.custom.add(custom.getKey(), custom.getValue());
            }
        }
        if (request.has("user_interval") && request.get("user_interval").isJsonArray()) {
            install.userInterval = request.getAsJsonArray("user_interval").deepCopy();
        }
        if (request.has("user_notification_permissions_ok")) {
            install.attributes.add("user_notification_permissions_ok", request.get("user_notification_permissions_ok"));
        }
        install.updates++;
        JsonObject answer = new JsonObject();
        answer.add("install", installView(install));
        return answer;
    }

    /** GET 2/policy: the policy of the install's project. */
    JsonObject policy(String token) throws ApiError {
        JsonObject answer = new JsonObject();
        answer.add("policy", projects.get(install(token).projectKey).getAsJsonObject("policy").deepCopy());
        return answer;
    }

    /**
     * GET 2/campaign: the values of the project's campaigns whose every match entry equals the
     * install's attribute or custom attribute of that name, as one flat map of strings.
     */
    JsonObject campaign(String token) throws ApiError {
        SdkServer.Install install = install(token);
        JsonObject values = new JsonObject();
        JsonArray campaigns = projects.get(install.projectKey).getAsJsonArray("campaigns");
        if (campaigns != null) {
            for (JsonElement element : campaigns) {
                JsonObject campaign = element.getAsJsonObject();
                boolean matches = true;
                for (Map.Entry<String, JsonElement> match : campaign.getAsJsonObject("match").entrySet()) {
                    JsonElement value = install.custom.has(match.getKey()) ? install.custom.get(match.getKey())
                            : install.attributes.get(match.getKey());
                    matches &= match.getValue().equals(value);
                }
                if (matches) {
                    for (Map.Entry<String, JsonElement> value : campaign.getAsJsonObject("values").entrySet()) {
                        values.addProperty(value.getKey(), value.getValue().getAsString());
                    }
                }
            }
        }
        return values;
    }

    /**
     * GET 2/feed: the next page (limit, 25 when not given) of the videos not yet expired, after the
     * bookmark (the count of data file videos passed); more_uri carries the bookmark after this
     * page and more_now tells whether more wait. Relative media and thumbnail URLs are resolved
     * against baseUrl.
     */
    JsonObject feed(String token, Map<String, List<String>> query, String baseUrl) throws ApiError {
        install(token);
        int limit = intParameter(query, "limit", 25);
        if (limit < 1) {
            throw new ApiError(400, "limit must be at least 1.");
        }
        int next = intParameter(query, "bookmark", 0);
        long now = System.currentTimeMillis() / 1000;
        JsonArray page = new JsonArray();
        for (; next < videos.size() && page.size() < limit; next++) {
            if (isLive(videos.get(next), now)) {
                JsonObject video = videos.get(next).deepCopy();
                if (video.has("media")) {
                    for (JsonElement media : video.getAsJsonArray("media")) {
                        resolve(media.getAsJsonObject(), "url", baseUrl);
                    }
                }
                resolve(video, "thumbnail", baseUrl);
                page.add(video);
            }
        }
        boolean moreNow = false;
        for (int i = next; i < videos.size(); i++) {
            moreNow |= isLive(videos.get(i), now);
        }
        JsonObject feed = new JsonObject();
        feed.add("video", page);
        feed.addProperty("more_uri", "/2/feed?bookmark=" + next);
        feed.addProperty("more_now", moreNow);
        JsonObject answer = new JsonObject();
        answer.add("feed", feed);
        return answer;
    }

    /** POST 2/sensation: stores each sensation sent, with the install id under "install_id". */
    JsonObject sensation(JsonObject request) throws ApiError {
        SdkServer.Install install = install(string(request, "access_token"));
        if (!request.has("sensor") || !request.get("sensor").isJsonArray()) {
            throw new ApiError(400, "sensor must be a list of sensations.");
        }
        for (JsonElement sensor : request.getAsJsonArray("sensor")) {
            if (!sensor.isJsonObject()) {
                throw new ApiError(400, "Each sensation must be an object.");
            }
            JsonObject stored = sensor.getAsJsonObject().deepCopy();
            stored.addProperty("install_id", install.installId);
            sensations.add(stored);
        }
        JsonObject receipt = new JsonObject();
        receipt.addProperty("receipt", nextReceipt++);
        JsonObject answer = new JsonObject();
        answer.add("sensation", receipt);
        return answer;
    }

    /** POST 2/device_log: stores the uploaded log text. */
    JsonObject deviceLog(String token, String text) throws ApiError {
        SdkServer.Install install = install(token);
        deviceLogs.add(text);
        JsonObject log = new JsonObject();
        log.addProperty("install_id", install.installId);
        log.addProperty("bytes", text.getBytes(StandardCharsets.UTF_8).length);
        JsonObject answer = new JsonObject();
        answer.add("device_log", log);
        return answer;
    }

    /** POST 2/subscription: stores the push subscription; a push token seen before keeps its id. */
    JsonObject subscription(String token, JsonObject request) throws ApiError {
        SdkServer.Install install = install(token != null ? token : string(request, "access_token"));
        String pushToken = string(request, "push_token");
        if (pushToken == null || pushToken.isEmpty()) {
            throw new ApiError(400, "push_token is required.");
        }
        if (install.subscription == null || !pushToken.equals(string(install.subscription, "push_token"))) {
            install.subscriptionId = nextSubscriptionId++;
        }
        install.subscription = request.deepCopy();
        JsonObject subscription = new JsonObject();
        subscription.addProperty("subscription_id", install.subscriptionId);
        JsonObject answer = new JsonObject();
        answer.add("subscription", subscription);
        return answer;
    }

    /**
     * A media or thumbnail file that a video names (path relative to the server), as a small
     * placeholder: a plain grey image for a thumbnail, a few bytes for a video; null for another path.
     */
    byte[] file(String path) throws IOException {
        for (JsonObject video : videos) {
            if (path.equals(string(video, "thumbnail"))) {
                BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
                Graphics2D graphics = image.createGraphics();
                graphics.setColor(Color.GRAY);
                graphics.fillRect(0, 0, 160, 90);
                graphics.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "jpg", out);
                return out.toByteArray();
            }
            if (video.has("media")) {
                for (JsonElement media : video.getAsJsonArray("media")) {
                    if (path.equals(string(media.getAsJsonObject(), "url"))) {
                        return ("placeholder video " + path).getBytes(StandardCharsets.UTF_8);
                    }
                }
            }
        }
        return null;
    }

    JsonObject projectPolicy(String projectKey) {
        return projects.get(projectKey).getAsJsonObject("policy");
    }

    List<SdkServer.Install> installs() {
        return new ArrayList<>(installs);
    }

    List<JsonObject> sensations() {
        return new ArrayList<>(sensations);
    }

    List<String> deviceLogs() {
        return new ArrayList<>(deviceLogs);
    }

    private SdkServer.Install install(String token) throws ApiError {
        SdkServer.Install install = token == null ? null : tokens.get(token);
        if (install == null) {
            throw new ApiError(401, "Unknown access token.");
        }
        return install;
    }

    private static JsonObject installView(SdkServer.Install install) {
        JsonObject view = new JsonObject();
        view.addProperty("install_id", install.installId);
        view.addProperty("access_token", install.accessToken);
        view.add("targets", install.targets.deepCopy());
        return view;
    }

    private static boolean isLive(JsonObject video, long now) {
        return !video.has("expiry_epoch") || video.get("expiry_epoch").getAsLong() > now;
    }

    private static void resolve(JsonObject object, String key, String baseUrl) {
        if (object.has(key) && !object.get(key).getAsString().contains("://")) {
            object.addProperty(key, baseUrl + object.get(key).getAsString());
        }
    }

    private static int intParameter(Map<String, List<String>> query, String name, int fallback) throws ApiError {
        List<String> values = query.get(name);
        if (values == null || values.get(0).isEmpty()) {
            return fallback;
        }
        try {
            int value = Integer.parseInt(values.get(0));
            if (value < 0) {
                throw new NumberFormatException();
            }
            return value;
        } catch (NumberFormatException e) {
            throw new ApiError(400, name + " must be a whole number.");
        }
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
