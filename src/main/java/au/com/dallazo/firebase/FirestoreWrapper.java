/*
 * Loads a user's content preferences from users/{uid}/content_prefs as a Single list. A null user
 * id gives an empty list without touching Firestore. Otherwise the query runs only when the Single
 * is subscribed, and each document is converted to a ContentPreference with toObject.
 */
package au.com.dallazo.firebase;

import au.com.dallazo.media.contentprefs.ContentPreference;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirestoreWrapper {

    public static Single<List<ContentPreference>> getContentPreferences(String userId,
                                                                        FirebaseFirestore db) {

        if (userId == null) {
            return Single.just(Collections.emptyList());

        } else {

            CollectionReference preferences = FirestoreUtils.getContentPrefsCollection(db, userId);

            // Single.create defers the work, so each subscription starts a new query.
            return Single.create((SingleOnSubscribe<List<ContentPreference>>) emitter -> fetchPreferences(preferences, emitter));
        }
    }

    private static void fetchPreferences(CollectionReference preferences,
                                         SingleEmitter emitter) throws Exception {

        // A new list is made for every fetch, so separate subscriptions never share or add to the
        // same results.
        List<ContentPreference> result = new ArrayList<>();

        // Success maps the snapshot; a failure is passed to emitter.tryOnError.
        preferences.get()
                .addOnSuccessListener(snapshot -> collectPreferences(result, emitter, snapshot))
                .addOnFailureListener(e -> emitter.tryOnError(e));
    }

    private static void collectPreferences(List<ContentPreference> preferences,
                                           SingleEmitter emitter, QuerySnapshot snapshot) {
        // An empty collection gives an empty list. Items keep the order the snapshot returns them
        // in.
        for (QueryDocumentSnapshot document : snapshot) {
            ContentPreference preference = document.toObject(ContentPreference.class);
            preferences.add(preference);
        }

        emitter.onSuccess(preferences);
    }
}
