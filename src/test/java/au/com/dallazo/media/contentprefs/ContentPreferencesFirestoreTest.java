package au.com.dallazo.media.contentprefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import au.com.dallazo.firebase.FirestoreUtils;
import au.com.dallazo.firebase.FirestoreWrapper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import io.reactivex.observers.TestObserver;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A signed-in user's content preferences, stored in Firestore one document per category, read back
 * through the app's FirestoreWrapper.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPreferencesFirestoreTest {

    @Test
    public void preferencesOfTheSignedInUserAreReadBack() {
        // The sign-in that follows a media API login: a custom token from the callable, then Auth.
        Map<String, Object> params = new HashMap<>();
        params.put("boomUserId", 501);
        params.put("token", "session-of-501");
        FirebaseFunctions.getInstance().getHttpsCallable("getFirebaseCustomTokenWithBoomToken").call(params)
                .onSuccessTask(result -> FirebaseAuth.getInstance()
                        .signInWithCustomToken((String) ((Map<?, ?>) result.getData()).get("token")));
        shadowOf(Looper.getMainLooper()).idle();
        String userId = FirestoreUtils.getCurrentUserId();
        assertEquals("501", userId);

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        ContentPreference sport = new ContentPreference();
        sport.categoryId = 12;
        sport.selected = true;
        ContentPreference news = new ContentPreference();
        news.categoryId = 7;
        FirestoreUtils.getContentPrefsCollection(db, userId).document("12").set(sport);
        FirestoreUtils.getContentPrefsCollection(db, userId).document("7").set(news);

        TestObserver<List<ContentPreference>> read = FirestoreWrapper.getContentPreferences(userId, db).test();
        shadowOf(Looper.getMainLooper()).idle();
        List<ContentPreference> preferences = read.values().get(0);
        assertEquals(2, preferences.size());
        assertEquals(12, preferences.get(0).categoryId);
        assertTrue(preferences.get(0).selected);
        assertEquals(7, preferences.get(1).categoryId);
        assertFalse(preferences.get(1).selected);

        // Signed out, there is no user and nothing is read.
        FirebaseAuth.getInstance().signOut();
        FirestoreWrapper.getContentPreferences(FirestoreUtils.getCurrentUserId(), db).test()
                .assertValue(List::isEmpty);
    }
}
