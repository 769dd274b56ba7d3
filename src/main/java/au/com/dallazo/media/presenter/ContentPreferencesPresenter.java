/*
 * Loads the content categories together with the signed-in user's stored preferences, and saves
 * edited choices back. loadPreferences maps a Firestore preferences Single into a map keyed by
 * category id and hands it to MediaApiHelper, which returns the combined list; the presenter then
 * posts it on the bus. savePreferences writes one document per category, subscribes to
 * notification topics for the channels of selected categories, and stamps a request state on
 * users/{id}/misc/user_info. checkPrefsRequestState reads that state back as a Single<Boolean>.
 * The loading flag blocks overlapping loads and is cleared by either completion callback.
 */
package au.com.dallazo.media.presenter;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.firebase.FirestoreUtils;
import au.com.dallazo.firebase.FirestoreWrapper;
import au.com.dallazo.firebase.OvoFirebaseMessagingService;
import au.com.dallazo.media.contentprefs.CategoryWithPreference;
import au.com.dallazo.media.contentprefs.ContentPreference;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Source;
import com.squareup.otto.Bus;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Return the categories to select from and persist content preferences.
 */
public class ContentPreferencesPresenter extends BasePresenter<ContentPreferencesPresenter.ContentPreferencesMessage> {
    private static final String TAG = "ContentPreferencesPresenter";

    private final SharedPrefManager sharedPrefManager;
    final MediaApiHelper mediaApiHelper;
    private final FirestoreWrapper firestoreWrapper;

    /**
     * Set just before a load subscribes and cleared by onPreferencesLoaded or onLoadError; it
     * stays false when no user is signed in, so a later call can retry.
     */
    private boolean loading;

    /**
     * The data constructor passes 1 to BaseMessage with the list, and the other passes -2 with the
     * requesting string and no categories.
     */
    public static class ContentPreferencesMessage extends BaseMessage {
        public List<CategoryWithPreference> categories;

        private ContentPreferencesMessage(List<CategoryWithPreference> categories) {
            super(1);
            this.categories = categories;
        }

        private ContentPreferencesMessage() {
            super(-2, R.string.requesting);
        }
    }

    public ContentPreferencesPresenter(Bus bus, MediaApiHelper mediaApiHelper, FirestoreWrapper firestoreWrapper,
                                       SharedPrefManager sharedPrefManager) {
        super(bus);
        this.mediaApiHelper = mediaApiHelper;
        this.firestoreWrapper = firestoreWrapper;
        this.sharedPrefManager = sharedPrefManager;
    }

    /**
     * Generate a list of {@link CategoryWithPreference}s by loading the categories using
     * {@link MediaApiHelper} and the user's preferences in Firestore.
     * <p>
     * The presenter ignores calls to this method while a load is already in progress.
     */
    public final void loadPreferences() {
        // A repeated call while a load is in flight returns without posting anything.
        if (loading) {
            return;
        }
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        final String userId = FirestoreUtils.getCurrentUserId();
        // With no signed-in user, only the argument-less message is posted and nothing is fetched.
        if (userId == null) {
            postMessage(new ContentPreferencesMessage());
            return;
        }
        loading = true;

        // Get the user's preferences.
        Single<List<ContentPreference>> preferencesSingle = FirestoreWrapper.getContentPreferences(userId, firestore);

        // Fetch content categories, then combine with preferences.
        mediaApiHelper.loadContentPreferences(preferencesSingle.map(ContentPreferencesPresenter::indexById))
                .toObservable()

                .compose(RxUtils.observableSchedulers())
                .subscribe(this::onPreferencesLoaded, this::onLoadError);
    }

    /**
     * Posts the argument-less message first and the one carrying categories second, so listeners
     * see that order on every success.
     */
    private void onPreferencesLoaded(List<CategoryWithPreference> categoriesWithPreference) {
        loading = false;
        postMessage(new ContentPreferencesMessage());
        postMessage(new ContentPreferencesMessage(categoriesWithPreference));
    }

    /**
     * The error itself is dropped; listeners get only the argument-less message and no categories.
     */
    private void onLoadError(Throwable error) {
        loading = false;
        postMessage(new ContentPreferencesMessage());
    }

    /**
     * Keys each preference by categoryId; on duplicates the later entry wins, and an empty list
     * gives an empty map. For ids 3, 5, 3 the map has keys 3 and 5, and key 3 holds the third
     * element.
     */
    static Map<Integer, ContentPreference> indexById(List<ContentPreference> preferences) {
        Map<Integer, ContentPreference> map = new HashMap<>();
        for (ContentPreference preference : preferences) {
            map.put(preference.categoryId, preference);
        }
        return map;
    }

    /**
     * Update notification subscriptions and write preferences to Firestore.
     *
     * @param categories            The content preferences to persist.
     * @param permitStatusUpdate    Whether to write the preferences and update the topic subscriptions;
     *                              the request state is marked as pending either way.
     */
    public final void savePreferences(List<CategoryWithPreference> categories, boolean permitStatusUpdate) {
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        String userId = FirestoreUtils.getCurrentUserId();
        // With no signed-in user nothing is written, not even the request state.
        if (userId != null) {
            // When false, only markRequestPending runs, so the state is stamped without any
            // preference writes or topic changes.
            if (permitStatusUpdate) {
                CollectionReference collection = FirestoreUtils.getContentPrefsCollection(firestore, userId);
                for (CategoryWithPreference categoryWithPreference : categories) {
                    // Each write is started and not awaited; the loop finishes before any write
                    // completes, and the callbacks do nothing with a failure.
                    writePreference(collection, categoryWithPreference);
                }

                // Runs alongside the pending writes rather than after them.
                updateTopicSubscriptions(categories);
            }
            // Stamped right after the writes are started, whatever their outcome.
            markRequestPending(userId);
        }
    }

    private void updateTopicSubscriptions(List<CategoryWithPreference> categories) {
        // Flattens the list, keeps only selected categories, asks MediaApiHelper for each one's
        // channel ids, flattens those and subscribes each channel. Unselected categories cause no
        // unsubscribes here, and errors are swallowed by the empty handler.
        Observable.just(categories)
                .flatMap(Observable::fromIterable)
                .filter(CategoryWithPreference::isSelected)
                .map(CategoryWithPreference::getCategory)
                .flatMap(mediaApiHelper::getChannelIdsForCategory)
                .flatMap(Observable::fromIterable)
                .flatMapCompletable(this::updateTopicSubscription)
                .compose(RxUtils.applyCompletableSchedulers())
                .subscribe(ContentPreferencesPresenter::onTopicsUpdated, error -> { });
    }

    private static void onTopicsUpdated() throws Exception {
    }

    /**
     * Does its work synchronously when called and returns an already completed Completable, so
     * flatMapCompletable never waits on it.
     */
    private CompletableSource updateTopicSubscription(Integer channelId) throws Exception {
        OvoFirebaseMessagingService.subscribeToChannelIndex(channelId);
        sharedPrefManager.addChannelSubscription(SharedPrefManager.channelKeyForId(channelId));
        return Completable.complete();
    }

    private static void writePreference(CollectionReference collection, CategoryWithPreference categoryWithPreference) {
        int categoryId = categoryWithPreference.category.getCategoryId();
        // The category id is the document id, so each category has one document and set replaces
        // its previous contents.
        DocumentReference document = collection.document(String.valueOf(categoryId));
        final ContentPreference preference = categoryWithPreference.preference;
        document
                .set(preference)
                .addOnSuccessListener(v -> onWriteSuccess(preference, categoryId, v))
                .addOnFailureListener(e -> onWriteFailure(preference, categoryId, e));
    }

    private static void onWriteSuccess(ContentPreference preference, int categoryId, Void v) {
    }

    private static void onWriteFailure(ContentPreference preference, int categoryId, Exception e) {
    }

    /**
     * set without merge options replaces the whole user_info document with these two fields, state
     * 2 and the current time.
     */
    private static void markRequestPending(String userId) {
        Map<String, Object> updates = new HashMap<>();
        updates.put("prefsRequestState", 2);
        updates.put("prefsUpdatedAt", new Date());
        userInfoDocument(userId)
                .set(updates)
                .addOnSuccessListener(ContentPreferencesPresenter::onRequestMarked)
                .addOnFailureListener(ContentPreferencesPresenter::onRequestMarkFailed);
    }

    private static void onRequestMarked(Void v) {
    }

    private static void onRequestMarkFailed(Exception e) {
    }

    /**
     * The read starts as soon as this method is called, not on subscription; Single.create only
     * attaches listeners to the task.
     */
    static Single<Boolean> checkPrefsRequestState(String userId) {
        Task<DocumentSnapshot> task = userInfoDocument(userId).get(Source.DEFAULT);
        return Single.create(emitter -> ContentPreferencesPresenter.handleRequestStateTask(task, emitter));
    }

    private static void handleRequestStateTask(Task<DocumentSnapshot> task, SingleEmitter<Boolean> emitter) throws Exception {
        task.addOnSuccessListener(documentSnapshot -> emitRequestState(emitter, documentSnapshot))
                .addOnFailureListener(e -> emitRequestError(emitter, e));
    }

    /**
     * Emits true unless the document exists, has the field, and the value is 0. A missing document
     * gives true, 0 gives false, and 2, as written by markRequestPending, gives true.
     */
    private static void emitRequestState(SingleEmitter<Boolean> emitter, DocumentSnapshot snapshot) {
        // Assume that all preferences data is still loading if this field has not been set.
        boolean loading = true;
        if (snapshot.exists()) {
            if (snapshot.contains("prefsRequestState")) {
                Long requestState = snapshot.getLong("prefsRequestState");
                loading = requestState != 0;
            }
        }
        emitter.onSuccess(loading);
    }

    /**
     * A failed read emits false instead of an error, so subscribers never see the exception.
     */
    private static void emitRequestError(SingleEmitter<Boolean> emitter, Exception e) {
        emitter.onSuccess(false);
    }

    /**
     * Resolves to users/{userId}/misc/user_info on the default Firestore instance.
     */
    private static DocumentReference userInfoDocument(String userId) {
        return miscCollection(FirebaseFirestore.getInstance(), userId)
                .document("user_info");
    }

    private static CollectionReference miscCollection(FirebaseFirestore firestore, String userId) {
        CollectionReference documentUsers = firestore.collection("users");
        DocumentReference documentUser = documentUsers.document(userId);
        return documentUser.collection("misc");
    }


    @Override
    public final void onDetach() {
    }

}
