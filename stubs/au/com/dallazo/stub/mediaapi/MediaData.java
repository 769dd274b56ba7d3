/*
 * Data of the media API stand-in (see MediaApiServer): the channels, categories, content items,
 * access rules and users read from media-data.json, the users it creates, the sessions (tokens),
 * play tokens and asset views it issues, the password reset requests it records and the access
 * that approved purchases grant, and the endpoints' work on them. An event's start_date and
 * finish_date written "+N HH:mm" in the data file fall N days after the day the data is loaded.
 */
package au.com.dallazo.stub.mediaapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class MediaData {

    static final String DATA_FILE = "media-data.json";

    /** An answer other than 200: the HTTP status and the text the client shows. */
    static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final List<JsonObject> content = new ArrayList<>();
    private final Map<Integer, JsonObject> contentLists = new HashMap<>();
    private final List<JsonObject> rules = new ArrayList<>();
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** Play token to the content id it lets play. */
    private final Map<String, Integer> playTokens = new HashMap<>();
    /** Asset view uuid to the asset view as reported, with its journal entries under "journal". */
    private final Map<String, JsonObject> assetViews = new HashMap<>();
    private final List<MediaApiServer.ResetRequest> resetRequests = new ArrayList<>();
    private String localCountry;
    private int nextUserId = 1;
    private int nextSessionId = 1;

    static MediaData load() throws IOException {
        InputStream in = MediaData.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException(DATA_FILE + " is not on the class path");
        }
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            MediaData data = new MediaData();
            data.localCountry = root.get("localCountry").getAsString();
            for (JsonElement list : root.getAsJsonArray("contentLists")) {
                data.contentLists.put(list.getAsJsonObject().get("id").getAsInt(), list.getAsJsonObject());
            }
            // Channels are content items too (schemas 200 and 214), served by v1/content.
            for (String key : new String[]{"channels", "content"}) {
                for (JsonElement item : root.getAsJsonArray(key)) {
                    data.content.add(item.getAsJsonObject());
                    if (item.getAsJsonObject().has("data")) {
                        datesFromToday(item.getAsJsonObject().getAsJsonObject("data"));
                    }
                }
            }
            for (JsonElement rule : root.getAsJsonArray("rules")) {
                data.rules.add(rule.getAsJsonObject());
            }
            for (JsonElement user : root.getAsJsonArray("users")) {
                data.users.add(user.getAsJsonObject());
                data.nextUserId = Math.max(data.nextUserId, user.getAsJsonObject().get("id").getAsInt() + 1);
            }
            return data;
        }
    }

    /** Rewrites each event date "+N HH:mm" as the date N days after today, "yyyy/MM/dd HH:mm". */
    private static void datesFromToday(JsonObject data) {
        for (String field : new String[]{"start_date", "finish_date"}) {
            String date = string(data, field);
            if (date != null && date.startsWith("+")) {
                String[] daysAndTime = date.substring(1).split(" ");
                data.addProperty(field, LocalDate.now().plusDays(Integer.parseInt(daysAndTime[0]))
                        .format(DateTimeFormatter.ofPattern("yyyy/MM/dd")) + " " + daysAndTime[1]);
            }
        }
    }

    // ---- v1/user-session, v1/user, v2/user/temporaryToken

    /**
     * Signs in with {username, password}. The answer's data is the session {id, idUser, token},
     * or [{idUser}] when the user must change the password first (no session then).
     */
    JsonObject signIn(JsonObject body) throws ApiError {
        String username = string(body, "username");
        String password = string(body, "password");
        if (isEmpty(username) || isEmpty(password)) {
            throw new ApiError(400, "Please enter your email address and password.");
        }
        JsonObject user = findUser(username);
        if (user == null) {
            throw new ApiError(404, "There is no account for " + username + ".");
        }
        if (!password.equals(string(user, "password"))) {
            throw new ApiError(401, "The password is not correct.");
        }
        int idUser = user.get("id").getAsInt();
        user.addProperty("dateActive", Instant.now().toString());
        JsonElement data;
        if (user.has("mustChangePassword") && user.get("mustChangePassword").getAsBoolean()) {
            JsonObject reset = new JsonObject();
            reset.addProperty("idUser", idUser);
            JsonArray list = new JsonArray();
            list.add(reset);
            data = list;
        } else {
            data = openSession(idUser);
        }
        return withData(data);
    }

    /** Creates a user from {name, email, username, password} and signs it in: data {id, token}. */
    JsonObject createUser(JsonObject body) throws ApiError {
        for (String field : new String[]{"name", "email", "username", "password"}) {
            if (isEmpty(string(body, field))) {
                throw new ApiError(400, "The " + field + " is missing.");
            }
        }
        String email = string(body, "email");
        String username = string(body, "username");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new ApiError(400, email + " is not a valid email address.");
        }
        if (findUser(email) != null || findUser(username) != null) {
            throw new ApiError(400, "An account for " + email + " already exists.");
        }
        String now = Instant.now().toString();
        JsonObject user = new JsonObject();
        user.addProperty("id", nextUserId++);
        user.addProperty("uuid", UUID.randomUUID().toString());
        user.addProperty("idLocale", 1);
        user.addProperty("isAdmin", false);
        user.addProperty("name", string(body, "name"));
        user.addProperty("displayName", string(body, "name"));
        user.addProperty("email", email);
        user.addProperty("username", username);
        user.addProperty("password", string(body, "password"));
        user.addProperty("status", "active");
        user.addProperty("isEmailConfirmed", false);
        user.addProperty("mustChangePassword", false);
        user.addProperty("dateCreated", now);
        user.addProperty("dateModified", now);
        user.addProperty("dateActive", now);
        users.add(user);

        JsonObject session = openSession(user.get("id").getAsInt());
        JsonObject data = new JsonObject();
        data.add("id", user.get("id"));
        data.add("token", session.get("token"));
        return withData(data);
    }

    /**
     * Records a {type: "reset-password"} request for the user named by email (user's request) or
     * idUser (forced reset), with the temporary token it issues, and answers a confirmation text.
     */
    JsonPrimitive requestTemporaryToken(JsonObject body) throws ApiError {
        String type = string(body, "type");
        if (!"reset-password".equals(type)) {
            throw new ApiError(400, "Unknown token type: " + type);
        }
        JsonObject user;
        if (body.has("idUser")) {
            user = findUserById(body.get("idUser").getAsInt());
        } else {
            String email = string(body, "email");
            if (isEmpty(email)) {
                throw new ApiError(400, "Please enter your email address.");
            }
            user = findUser(email);
        }
        if (user == null) {
            throw new ApiError(404, "There is no account for this user.");
        }
        String email = string(user, "email");
        resetRequests.add(new MediaApiServer.ResetRequest(type, email, user.get("id").getAsInt(),
                UUID.randomUUID().toString()));
        return new JsonPrimitive("A link to reset the password was sent to " + email + ".");
    }

    List<MediaApiServer.ResetRequest> resetRequests() {
        return new ArrayList<>(resetRequests);
    }

    private JsonObject openSession(int idUser) {
        JsonObject session = new JsonObject();
        session.addProperty("id", nextSessionId++);
        session.addProperty("idUser", idUser);
        session.addProperty("token", UUID.randomUUID().toString());
        sessions.put(session.get("token").getAsString(), session);
        return session;
    }

    /** The user whose username or email is the given name, ignoring case. */
    private JsonObject findUser(String name) {
        for (JsonObject user : users) {
            if (name.equalsIgnoreCase(string(user, "username")) || name.equalsIgnoreCase(string(user, "email"))) {
                return user;
            }
        }
        return null;
    }

    private JsonObject findUserById(int id) {
        for (JsonObject user : users) {
            if (user.get("id").getAsInt() == id) {
                return user;
            }
        }
        return null;
    }

    // ---- v1/content, v1/content/{id}/relation/radio, v1/content-list/{id}

    /**
     * Content items matching the query: ids, idSchemas (or idSchema), idParents (the item's
     * data.channel or data.podcast) and isFeatured=true, each a comma list or repeated; published
     * now (dateAvailability passed, dateAvailabilityFinish not yet) unless ignorePublishing=true;
     * sorted and paged as {@link #page} does.
     */
    JsonObject queryContent(Map<String, List<String>> query) {
        Set<String> ids = values(query, "ids");
        Set<String> schemas = values(query, "idSchemas");
        schemas.addAll(values(query, "idSchema"));
        Set<String> parents = values(query, "idParents");
        boolean featuredOnly = "true".equals(first(query, "isFeatured"));
        boolean ignorePublishing = "true".equals(first(query, "ignorePublishing"));
        Instant now = Instant.now();

        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : content) {
            if ((ids.isEmpty() || ids.contains(item.get("id").getAsString()))
                    && (schemas.isEmpty() || schemas.contains(item.get("idSchema").getAsString()))
                    && (parents.isEmpty() || parents.contains(String.valueOf(parentId(item))))
                    && (!featuredOnly || (item.has("isFeatured") && item.get("isFeatured").getAsBoolean()))
                    && (ignorePublishing || isPublished(item, now))) {
                found.add(item);
            }
        }
        return page(found, query);
    }

    /**
     * The items ordered by sort (comma list of fields, "-" for descending, dotted for nested
     * fields) and paged by offset and limit (none, or 0 and below: all): {data, count, offset, limit}.
     */
    private static JsonObject page(List<JsonObject> found, Map<String, List<String>> query) {
        String sort = first(query, "sort");
        if (!isEmpty(sort)) {
            found.sort(comparator(sort));
        }
        int offset = Math.max(0, intValue(first(query, "offset")));
        int limit = intValue(first(query, "limit"));
        int end = limit <= 0 ? found.size() : Math.min(found.size(), offset + limit);

        JsonArray page = new JsonArray();
        for (int i = offset; i < end; i++) {
            page.add(found.get(i).deepCopy());
        }
        JsonObject answer = withData(page);
        answer.addProperty("count", found.size());
        answer.addProperty("offset", offset);
        answer.addProperty("limit", limit);
        return answer;
    }

    /** The radio items (schema 206) of a radio channel, with the query's sort and paging. */
    JsonObject radioRelation(int channelId, Map<String, List<String>> query) {
        Map<String, List<String>> relation = new HashMap<>(query);
        relation.remove("idSchema");
        relation.put("idSchemas", Collections.singletonList("206"));
        relation.put("idParents", Collections.singletonList(String.valueOf(channelId)));
        return queryContent(relation);
    }

    /**
     * The geolocation function: the country of the caller's address. The only callers are on this
     * machine, which the data file places in localCountry.
     */
    JsonObject country(InetAddress caller) throws ApiError {
        if (!caller.isLoopbackAddress()) {
            throw new ApiError(404, "No country is known for " + caller.getHostAddress() + ".");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("country", localCountry);
        return answer;
    }

    /** A content list (list 5 holds the categories): data {id, name, description, entries}. */
    JsonObject contentList(int id) throws ApiError {
        JsonObject list = contentLists.get(id);
        if (list == null) {
            throw new ApiError(404, "There is no content list " + id + ".");
        }
        return withData(list.deepCopy());
    }

    // ---- v2/ContentAvailabilityrule, /v2/UserAccess/{userId}, v2/content-asset-view, report/*

    /** The access rules, of the contents named by idContents if given, sorted and paged. */
    JsonObject contentAvailabilityRules(Map<String, List<String>> query) {
        Set<String> contentIds = values(query, "idContents");
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject rule : rules) {
            if (contentIds.isEmpty() || contentIds.contains(rule.get("idContent").getAsString())) {
                found.add(rule);
            }
        }
        return page(found, query);
    }

    /**
     * The content ids the user holds access to, each with the ids of its items (a held channel
     * gives access to its content); only for the user's own session.
     */
    JsonObject userAccess(String token, int userId) throws ApiError {
        JsonObject user = signedInUser(token);
        if (user == null || user.get("id").getAsInt() != userId) {
            throw new ApiError(401, "Please sign in again.");
        }
        JsonArray ids = new JsonArray();
        for (int held : heldIds(user)) {
            ids.add(held);
            for (JsonObject item : content) {
                if (parentId(item) == held) {
                    ids.add(item.get("id"));
                }
            }
        }
        return withData(ids);
    }

    /**
     * Grants a user access to a content id (a channel: to its items too) until the given time, as
     * the back end does for an approved purchase; false when there is no such user or content.
     */
    boolean grantAccess(int userId, int contentId, Instant until) {
        JsonObject user = findUserById(userId);
        if (user == null || findContent(contentId) == null) {
            return false;
        }
        if (!user.has("access")) {
            user.add("access", new JsonArray());
        }
        if (!user.getAsJsonArray("access").contains(new JsonPrimitive(contentId))) {
            user.getAsJsonArray("access").add(contentId);
        }
        if (!user.has("accessUntil")) {
            user.add("accessUntil", new JsonObject());
        }
        user.getAsJsonObject("accessUntil").addProperty(String.valueOf(contentId), until.toString());
        return true;
    }

    /** The content ids in the user's access whose grant has not expired (seeded ones never do). */
    private static List<Integer> heldIds(JsonObject user) {
        List<Integer> held = new ArrayList<>();
        if (user != null && user.has("access")) {
            JsonObject until = user.has("accessUntil") ? user.getAsJsonObject("accessUntil") : new JsonObject();
            for (JsonElement id : user.getAsJsonArray("access")) {
                Instant end = instant(string(until, id.getAsString()));
                if (end == null || end.isAfter(Instant.now())) {
                    held.add(id.getAsInt());
                }
            }
        }
        return held;
    }

    /**
     * The playable asset of {idContent}, with a play token, when the content's access rule lets
     * this user play it: 404 for unknown content or one without an asset, 401 when it needs a
     * signed-in member, 402 when it needs a purchase, 403 when no rule allows it.
     */
    JsonObject contentAssetView(String token, JsonObject body) throws ApiError {
        JsonObject item = body.has("idContent") ? findContent(body.get("idContent").getAsInt()) : null;
        if (item == null || !item.has("assets") || item.getAsJsonArray("assets").size() == 0) {
            throw new ApiError(404, "There is nothing to play for this content.");
        }
        JsonObject user = signedInUser(token);
        String accessibility = accessibility(item);
        if ("Member".equals(accessibility) && user == null) {
            throw new ApiError(401, "Please sign in to watch this.");
        } else if ("Premium".equals(accessibility) && !hasAccess(user, item)) {
            throw new ApiError(402, "A pass is needed to watch this.");
        } else if (accessibility != null && !"Free".equals(accessibility) && !"Member".equals(accessibility)
                && !"Premium".equals(accessibility)) {
            throw new ApiError(403, "This content is not available.");
        }
        JsonObject asset = item.getAsJsonArray("assets").get(0).getAsJsonObject().getAsJsonObject("data").deepCopy();
        asset.addProperty("status", "ready");
        JsonObject answer = new JsonObject();
        answer.add("asset", asset);
        answer.addProperty("playToken", issuePlayToken(item.get("id").getAsInt()));
        return answer;
    }

    /** Opens an asset view record for a play: {status, uuidAssetView}. */
    JsonObject reportAssetView(JsonObject body) {
        String uuid = UUID.randomUUID().toString();
        JsonObject view = body.deepCopy();
        view.add("journal", new JsonArray());
        assetViews.put(uuid, view);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", true);
        answer.addProperty("uuidAssetView", uuid);
        return answer;
    }

    /**
     * Adds a journal entry to its asset view. Status is true, with the next play token, while the
     * entry's play token was issued for its content; else false with the reason.
     */
    JsonObject reportAssetViewJournal(JsonObject body) throws ApiError {
        JsonObject view = assetViews.get(string(body, "uuidAssetView"));
        if (view == null) {
            throw new ApiError(404, "There is no such asset view.");
        }
        view.getAsJsonArray("journal").add(body.deepCopy());
        Integer contentId = playTokens.remove(string(body, "playToken"));
        JsonObject answer = new JsonObject();
        boolean allowed = body.has("idContent") && contentId != null && contentId == body.get("idContent").getAsInt();
        answer.addProperty("status", allowed);
        if (allowed) {
            answer.addProperty("playToken", issuePlayToken(contentId));
        } else {
            answer.addProperty("message", "This stream has ended or is not available to you.");
        }
        return answer;
    }

    /**
     * The accessibility of the first rule of the item's parent (or of the item) that lists its
     * schema, Free before Member before others; "Free" for promos (schema 204) and where no rule
     * names the content.
     */
    private String accessibility(JsonObject item) {
        int schema = item.get("idSchema").getAsInt();
        String best = null;
        boolean named = false;
        for (JsonObject rule : rules) {
            int contentId = rule.get("idContent").getAsInt();
            if (contentId == parentId(item) || contentId == item.get("id").getAsInt()) {
                named = true;
                if (listsSchema(rule, schema)
                        && (best == null || rank(string(rule, "accessibility")) < rank(best))) {
                    best = string(rule, "accessibility");
                }
            }
        }
        return schema == 204 || !named ? "Free" : best == null ? "" : best;
    }

    private static boolean listsSchema(JsonObject rule, int schema) {
        if (rule.has("idSchemas")) {
            for (JsonElement id : rule.getAsJsonArray("idSchemas")) {
                if (id.getAsInt() == schema) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int rank(String accessibility) {
        return "Free".equals(accessibility) ? 0 : "Member".equals(accessibility) ? 1 : 2;
    }

    private static boolean hasAccess(JsonObject user, JsonObject item) {
        List<Integer> held = heldIds(user);
        return held.contains(parentId(item)) || held.contains(item.get("id").getAsInt());
    }

    private String issuePlayToken(int contentId) {
        String playToken = UUID.randomUUID().toString();
        playTokens.put(playToken, contentId);
        return playToken;
    }

    private JsonObject signedInUser(String token) {
        JsonObject session = token == null ? null : sessions.get(token);
        return session == null ? null : findUserById(session.get("idUser").getAsInt());
    }

    private JsonObject findContent(int id) {
        for (JsonObject item : content) {
            if (item.get("id").getAsInt() == id) {
                return item;
            }
        }
        return null;
    }

    private static int parentId(JsonObject item) {
        if (item.has("data")) {
            JsonObject data = item.getAsJsonObject("data");
            for (String parent : new String[]{"channel", "podcast"}) {
                if (data.has(parent)) {
                    return data.getAsJsonObject(parent).get("id").getAsInt();
                }
            }
        }
        return 0;
    }

    private static boolean isPublished(JsonObject item, Instant now) {
        Instant from = instant(string(item, "dateAvailability"));
        Instant until = instant(string(item, "dateAvailabilityFinish"));
        return (from == null || !from.isAfter(now)) && (until == null || until.isAfter(now));
    }

    private static Instant instant(String date) {
        try {
            return isEmpty(date) ? null : Instant.parse(date);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Orders by each field in turn; items without the field come last. */
    private static Comparator<JsonObject> comparator(String sort) {
        Comparator<JsonObject> order = (a, b) -> 0;
        for (String key : sort.split(",")) {
            String field = key.trim();
            boolean descending = field.startsWith("-");
            String path = descending ? field.substring(1) : field;
            order = order.thenComparing((a, b) -> {
                JsonElement left = valueAt(a, path);
                JsonElement right = valueAt(b, path);
                if (left == null || right == null) {
                    return left == right ? 0 : left == null ? 1 : -1;
                }
                int result = left.getAsJsonPrimitive().isNumber() && right.getAsJsonPrimitive().isNumber()
                        ? Double.compare(left.getAsDouble(), right.getAsDouble())
                        : left.getAsString().compareTo(right.getAsString());
                return descending ? -result : result;
            });
        }
        return order;
    }

    /** The primitive at a dotted path, or null. */
    private static JsonElement valueAt(JsonObject item, String path) {
        JsonElement element = item;
        for (String part : path.split("\\.")) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has(part)) {
                return null;
            }
            element = element.getAsJsonObject().get(part);
        }
        return element.isJsonPrimitive() ? element : null;
    }

    // ---- helpers

    private static JsonObject withData(JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private static Set<String> values(Map<String, List<String>> query, String name) {
        Set<String> values = new LinkedHashSet<>();
        for (String value : query.getOrDefault(name, Collections.emptyList())) {
            for (String part : value.split(",")) {
                if (!part.trim().isEmpty()) {
                    values.add(part.trim());
                }
            }
        }
        return values;
    }

    private static String first(Map<String, List<String>> query, String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static int intValue(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The text of a field, or null when it is missing or not a plain value. */
    static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : null;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }
}
