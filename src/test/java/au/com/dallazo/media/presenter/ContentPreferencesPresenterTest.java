package au.com.dallazo.media.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.firebase.FirestoreUtils;
import au.com.dallazo.firebase.FirestoreWrapper;
import au.com.dallazo.media.contentprefs.CategoryWithPreference;
import au.com.dallazo.media.contentprefs.ContentPreference;
import au.com.dallazo.net.media.Category;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import io.reactivex.observers.TestObserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Content preferences saved by the presenter for the signed-in user, read back through
 * FirestoreWrapper; the back end handles the request, so the home does not ask for them again.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentPreferencesPresenterTest {

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void savedPreferencesAreReadBackAndNotRequestedAgain() {
        // The sign-in that follows a media API login: a custom token from the callable, then Auth.
        Map<String, Object> params = new HashMap<>();
        params.put("boomUserId", 501);
        params.put("token", "session-of-501");
        FirebaseFunctions.getInstance().getHttpsCallable("getFirebaseCustomTokenWithBoomToken").call(params)
                .onSuccessTask(result -> FirebaseAuth.getInstance()
                        .signInWithCustomToken((String) ((Map<?, ?>) result.getData()).get("token")));
        idle();
        String userId = FirestoreUtils.getCurrentUserId();
        assertEquals("501", userId);

        ServiceLocator locator = ServiceLocator.getInstance(RuntimeEnvironment.getApplication());
        ContentPreferencesPresenter presenter = new ContentPreferencesPresenter(locator.bus,
                locator.mediaApiHelper, locator.firestoreWrapper, locator.prefManager);
        CategoryWithPreference sport = new CategoryWithPreference(
                new Category(12, Collections.singletonMap("title", "Sport")), null);
        CategoryWithPreference news = new CategoryWithPreference(
                new Category(7, Collections.singletonMap("title", "News")), null);
        presenter.savePreferences(Arrays.asList(sport, news), true);
        idle();

        TestObserver<List<ContentPreference>> read =
                FirestoreWrapper.getContentPreferences(userId, FirebaseFirestore.getInstance()).test();
        idle();
        List<ContentPreference> preferences = read.values().get(0);
        assertEquals(2, preferences.size());
        assertEquals(12, preferences.get(0).categoryId);
        assertEquals(7, preferences.get(1).categoryId);
        assertFalse(preferences.get(1).selected);

        TestObserver<Boolean> pending = ContentPreferencesPresenter.checkPrefsRequestState(userId).test();
        idle();
        pending.assertValue(false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
