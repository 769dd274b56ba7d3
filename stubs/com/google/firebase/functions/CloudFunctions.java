// Stand-in for the app's Cloud Functions back end (the server side of the callables that the code
// names, and its Firestore trigger), run in this process. It keeps its data in the Firestore
// stand-in: minted custom tokens in "customTokens", viewed content per user in "recsysViews",
// purchase transactions in "userTransactions". An approved purchase is activated by granting its
// content in the media API stand-in (MediaApiServer.grantAccess), which runs in this process too.
// The Firestore stand-in calls onDocumentWritten after each write: a content preferences request
// (users/{uid}/misc/user_info with prefsRequestState other than 0) is handled and set to 0.
package com.google.firebase.functions;

import au.com.dallazo.stub.mediaapi.MediaApiServer;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class CloudFunctions {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CloudFunctions() {
    }

    @SuppressWarnings("unchecked")
    static Object run(String name, Object data) throws FirebaseFunctionsException {
        Map<String, Object> args = data instanceof Map ? (Map<String, Object>) data : Collections.emptyMap();
        switch (name) {
            case "getFirebaseCustomTokenWithBoomToken":
                return mintCustomToken(args);
            case "getPersonalisedRecommendations":
                return personalisedRecommendations(args);
            case "getItemSimilarityRecommendations":
                return similarItems(args);
            case "createUserTransaction":
                return createUserTransaction(args);
            case "verifyAndActivateSubscription":
                return verifyAndActivateSubscription(args);
            default:
                throw new FirebaseFunctionsException("No function named " + name, FirebaseFunctionsException.Code.NOT_FOUND);
        }
    }

    /** {boomUserId, token}: a custom token that signs in as the uid boomUserId. */
    private static Map<String, Object> mintCustomToken(Map<String, Object> args) throws FirebaseFunctionsException {
        int userId = intArg(args, "boomUserId");
        Object boomToken = args.get("token");
        if (userId <= 0 || !(boomToken instanceof String) || ((String) boomToken).isEmpty()) {
            throw new FirebaseFunctionsException("boomUserId and token are required", FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        String customToken = randomId();
        Map<String, Object> record = new HashMap<>();
        record.put("uid", String.valueOf(userId));
        record.put("createdAt", new Date());
        db().collection("customTokens").document(customToken).set(record);
        Map<String, Object> result = new HashMap<>();
        result.put("token", customToken);
        return result;
    }

    /**
     * {contentId, boomUserId?, numRecs, algorithm}: the content that other users viewed along with
     * contentId, most shared first. The view is then added to the user's history.
     */
    private static Map<String, Object> similarItems(Map<String, Object> args) throws FirebaseFunctionsException {
        long contentId = intArg(args, "contentId");
        if (contentId <= 0) {
            throw new FirebaseFunctionsException("contentId is required", FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        String userId = String.valueOf(intArg(args, "boomUserId"));
        Map<String, List<Long>> histories = histories();
        Set<Long> seeds = Collections.singleton(contentId);
        List<Integer> contentIds = rank(histories, seeds, userId, seeds, intArg(args, "numRecs"));

        if (intArg(args, "boomUserId") > 0) {
            List<Long> viewed = histories.containsKey(userId) ? histories.get(userId) : new ArrayList<>();
            if (!viewed.contains(contentId)) {
                viewed.add(contentId);
            }
            Map<String, Object> record = new HashMap<>();
            record.put("boomUserId", intArg(args, "boomUserId"));
            record.put("contentIds", viewed);
            db().collection("recsysViews").document(userId).set(record);
        }
        Map<String, Object> context = new HashMap<>();
        context.put("contentId", contentId);
        return recommendations(contentIds, context, args);
    }

    /**
     * {boomUserId, numRecs, algorithm}: the content that users with views in common viewed, not yet
     * viewed by this user, most shared first.
     */
    private static Map<String, Object> personalisedRecommendations(Map<String, Object> args) throws FirebaseFunctionsException {
        int boomUserId = intArg(args, "boomUserId");
        if (boomUserId <= 0) {
            throw new FirebaseFunctionsException("boomUserId is required", FirebaseFunctionsException.Code.INVALID_ARGUMENT);
        }
        String userId = String.valueOf(boomUserId);
        Map<String, List<Long>> histories = histories();
        Set<Long> viewed = new HashSet<>(histories.containsKey(userId) ? histories.get(userId) : Collections.emptyList());
        Map<String, Object> context = new HashMap<>();
        context.put("boomUserId", boomUserId);
        return recommendations(rank(histories, viewed, userId, viewed, intArg(args, "numRecs")), context, args);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<Long>> histories() {
        Map<String, List<Long>> histories = new HashMap<>();
        for (QueryDocumentSnapshot document : db().collection("recsysViews").get().getResult()) {
            histories.put(String.valueOf(document.getLong("boomUserId")),
                    (List<Long>) document.getData().get("contentIds"));
        }
        return histories;
    }

    /**
     * Scores each content id by how many seeds the other users who viewed it also viewed; the top
     * numRecs (10 when not given), highest score first, then lowest id.
     */
    private static List<Integer> rank(Map<String, List<Long>> histories, Set<Long> seeds, String userId,
                                      Set<Long> excluded, int numRecs) {
        Map<Long, Integer> scores = new HashMap<>();
        for (Map.Entry<String, List<Long>> history : histories.entrySet()) {
            if (history.getKey().equals(userId)) {
                continue;
            }
            int shared = 0;
            for (Long id : history.getValue()) {
                shared += seeds.contains(id) ? 1 : 0;
            }
            for (Long id : history.getValue()) {
                if (shared > 0 && !excluded.contains(id)) {
                    scores.merge(id, shared, Integer::sum);
                }
            }
        }
        List<Map.Entry<Long, Integer>> ranked = new ArrayList<>(scores.entrySet());
        ranked.sort((a, b) -> !a.getValue().equals(b.getValue())
                ? b.getValue() - a.getValue() : Long.compare(a.getKey(), b.getKey()));
        List<Integer> contentIds = new ArrayList<>();
        for (Map.Entry<Long, Integer> entry : ranked.subList(0, Math.min(ranked.size(), numRecs > 0 ? numRecs : 10))) {
            contentIds.add(entry.getKey().intValue());
        }
        return contentIds;
    }

    private static Map<String, Object> recommendations(List<Integer> contentIds, Map<String, Object> context,
                                                       Map<String, Object> args) {
        context.put("algorithm", args.get("algorithm"));
        Map<String, Object> result = new HashMap<>();
        result.put("content_ids", contentIds);
        result.put("recsys_context", context);
        return result;
    }

    /** {boomUserId, idPremiumContentPrice, idContent, ...}: a new pending transaction and its id. */
    private static Map<String, Object> createUserTransaction(Map<String, Object> args) {
        Map<String, Object> result = new HashMap<>();
        boolean valid = intArg(args, "boomUserId") > 0 && intArg(args, "idPremiumContentPrice") > 0;
        result.put("success", valid);
        if (valid) {
            String transactionId = randomId();
            Map<String, Object> record = new HashMap<>(args);
            record.put("status", "PENDING");
            record.put("createdAt", new Date());
            db().collection("userTransactions").document(transactionId).set(record);
            result.put("idTransaction", transactionId);
        }
        return result;
    }

    /**
     * {idTransaction, status, sku, receipt?, transactionMessage, ...}: settles a pending transaction.
     * Status 1 with a receipt for the sku approves it (answer status 1) once its content is granted
     * to its user for its period; status 0 records the rejection. An unknown or settled
     * transaction, or a purchase without a fitting receipt or that cannot be granted, fails.
     */
    private static Map<String, Object> verifyAndActivateSubscription(Map<String, Object> args) {
        Object transactionId = args.get("idTransaction");
        DocumentReference transaction = transactionId instanceof String && !((String) transactionId).contains("/")
                ? db().collection("userTransactions").document((String) transactionId) : null;
        DocumentSnapshot snapshot = transaction == null ? null : transaction.get().getResult();
        boolean pending = snapshot != null && snapshot.exists() && "PENDING".equals(snapshot.getData().get("status"));
        boolean paid = pending && intArg(args, "status") == 1 && receiptFits(args.get("receipt"), args.get("sku"))
                && activate(snapshot.getData());
        if (pending) {
            transaction.update("status", paid ? "APPROVED" : "REJECTED",
                    "statusReason", args.get("transactionMessage"), "updatedAt", new Date());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", paid || (pending && intArg(args, "status") == 0));
        result.put("status", paid ? 1 : 0);
        return result;
    }

    /** Grants the transaction's content to its user in the media API for the bought period. */
    private static boolean activate(Map<String, Object> transaction) {
        try {
            ChronoUnit unit = ChronoUnit.valueOf(String.valueOf(transaction.get("periodType")).toUpperCase(Locale.ROOT) + "S");
            return MediaApiServer.grantAccess(intArg(transaction, "boomUserId"), intArg(transaction, "idContent"),
                    ZonedDateTime.now(ZoneOffset.UTC).plus(intArg(transaction, "period"), unit).toInstant());
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The trigger on each written document: a content preferences request in
     * users/{uid}/misc/user_info (prefsRequestState other than 0) is handled, the preferences
     * being already stored where the back end reads them, and its state set to 0.
     */
    public static void onDocumentWritten(String path, Map<String, Object> data) {
        String[] parts = path.split("/");
        Object state = data.get("prefsRequestState");
        if (parts.length == 4 && "users".equals(parts[0]) && "misc".equals(parts[2]) && "user_info".equals(parts[3])
                && state instanceof Number && ((Number) state).longValue() != 0) {
            db().collection("users").document(parts[1]).collection("misc").document("user_info")
                    .update("prefsRequestState", 0, "prefsHandledAt", new Date());
        }
    }

    private static boolean receiptFits(Object receipt, Object sku) {
        try {
            JSONObject json = receipt instanceof String ? new JSONObject((String) receipt) : null;
            return json != null && !json.optString("purchaseToken").isEmpty()
                    && json.optString("productId").equalsIgnoreCase(String.valueOf(sku));
        } catch (JSONException e) {
            return false;
        }
    }

    private static int intArg(Map<String, Object> args, String name) {
        Object value = args.get(name);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    private static String randomId() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    private static FirebaseFirestore db() {
        return FirebaseFirestore.getInstance();
    }
}
