/*
 * Builds Firestore references under users/{uid} and transactions/{uid}, and saves the messaging
 * token of the signed-in user.
 */
package au.com.dallazo.firebase;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

public class FirestoreUtils {

    private static final String TAG = FirestoreUtils.class.getSimpleName();

    /**
     * Path is transactions/{userId}/orders/{id}, with a new automatic id.
     */
    public static DocumentReference getOrderDocument(FirebaseFirestore firestoreDb,
                                                     String userId) {
        // Each call creates a new automatic id, so two calls give two different documents. Nothing
        // is written until the caller writes to the reference.
        return firestoreDb.collection("transactions").document(userId)
                .collection("orders").document();
    }

    /**
     * Writes {token} to users/{uid}/fcm/{instanceId}, replacing any document already stored there.
     * When no user is signed in, nothing is written.
     */
    static void saveFcmToken(String firebaseInstanceId, String token) {

        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();

        if (currentUser != null) {

            FirebaseFirestore firestoreDb = FirebaseFirestore.getInstance();
            String userId = currentUser.getUid();

            Map<String, Object> data = new HashMap<>();
            data.put("token", token);

            firestoreDb.collection("users")
                    .document(userId)
                    .collection("fcm")
                    .document(firebaseInstanceId)
                    .set(data)
                    .addOnSuccessListener((OnSuccessListener<Void>) FirestoreUtils::onSaveSuccess)
                    .addOnFailureListener((OnFailureListener) FirestoreUtils::onSaveFailure);
        }
    }

    private static void onSaveFailure(Exception e) {
    }

    private static void onSaveSuccess(Void voi) {
    }

    public static CollectionReference getContentPrefsCollection(FirebaseFirestore firestoreDb, String userId) {
        return firestoreDb.collection("users").document(userId).collection("content_prefs");
    }

    /**
     * Returns null when no user is signed in.
     */
    public static String getCurrentUserId() {
        return FirebaseAuth.getInstance().getUid();
    }
}
