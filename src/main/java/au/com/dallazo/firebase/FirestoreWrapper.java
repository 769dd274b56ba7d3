package au.com.dallazo.firebase;

import au.com.dallazo.media.contentprefs.ContentPreference;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query$$Lambda$1;
import com.google.firebase.firestore.Query$$Lambda$2;
import com.google.firebase.firestore.Query$$Lambda$3;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;
import com.google.firebase.firestore.core.ActivityScope;
import com.google.firebase.firestore.core.AsyncEventListener;
import com.google.firebase.firestore.core.EventManager;
import com.google.firebase.firestore.core.FirestoreClient;
import com.google.firebase.firestore.core.FirestoreClient$$Lambda$10;
import com.google.firebase.firestore.core.ListenerRegistrationImpl;
import com.google.firebase.firestore.core.Query;
import com.google.firebase.firestore.core.QueryListener;
import com.google.firebase.firestore.util.Executors;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class FirestoreWrapper {

    /**
     * A null userId gives an empty list without touching Firestore; otherwise the query runs only
     * when the Single is subscribed.
     */
    public static Single<List<ContentPreference>> getContentPreferences(String userId,
                                                                        FirebaseFirestore db) {

        if (userId == null) {
            return Single.b(Collections.emptyList());

        } else {

            CollectionReference preferences = FirestoreUtils.getContentPrefsCollection(db, userId);

            return Single.a((SingleOnSubscribe<List<ContentPreference>>) emitter -> fetchPreferences(preferences, emitter));
        }
    }

    private static void fetchPreferences(CollectionReference preferences,
                                         SingleEmitter emitter) throws Exception {

        Source source = Source.DEFAULT;

        preferences.a();

        Task task;

        if (source == Source.CACHE) {

            FirestoreClient firestoreClient = preferences.b.d;
            Query query = preferences.a;

            firestoreClient.b();

            task = firestoreClient.a.a(FirestoreClient$$Lambda$10.a(firestoreClient, query))
                    .a(Executors.b, Query$$Lambda$1.a(preferences));

        } else {
            // querySource supplies the task whose result is used below, and registrationSource
            // receives the listener registration. All three listen options are switched on before
            // registering.
            TaskCompletionSource querySource = new TaskCompletionSource<>();
            TaskCompletionSource registrationSource = new TaskCompletionSource<>();
            EventManager.ListenOptions options = new EventManager.ListenOptions();
            options.a = true;
            options.b = true;
            options.c = true;
            Executor executor = Executors.b;
            EventListener listener = Query$$Lambda$2.a(querySource, registrationSource, source);
            preferences.a();
            listener = Query$$Lambda$3.a(preferences, listener);
            AsyncEventListener asyncListener = new AsyncEventListener<>(executor, listener);
            // The listener is registered with the client at preferences.b.d; its callbacks run on
            // Executors.b through asyncListener.
            QueryListener queryListener = preferences.b.d.a(preferences.a, options, asyncListener);
            registrationSource.a(ActivityScope.a(new ListenerRegistrationImpl(preferences.b.d, queryListener, asyncListener)));

            task = querySource.a;
        }

        // A new list per subscription, so repeated subscriptions never share results.
        List<ContentPreference> result = new ArrayList<>();

        // Success maps the snapshot; a failure is passed to emitter.a.
        task.a((OnSuccessListener<QuerySnapshot>) snapshot -> collectPreferences(result, emitter, snapshot))
                .a((OnFailureListener) (Exception e) -> emitter.a(e));
    }

    /**
     * Documents are mapped to ContentPreference in snapshot order; an empty collection emits an
     * empty list.
     */
    private static void collectPreferences(List<ContentPreference> preferences,
                                           SingleEmitter emitter, QuerySnapshot snapshot) {
        for (QueryDocumentSnapshot document : snapshot) {
            ContentPreference preference = document.a(ContentPreference.class);
            preferences.add(preference);
        }

        emitter.a(preferences);
    }
}
