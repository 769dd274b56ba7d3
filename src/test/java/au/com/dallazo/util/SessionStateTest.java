package au.com.dallazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionStateTest {

    private final SharedPrefManager prefs = SharedPrefManager.getInstance(RuntimeEnvironment.getApplication());

    @Test
    public void sessionWrittenUnderTheSignInKeysCountsAsSignedIn() {
        assertFalse(AppUtils.isLoggedIn(prefs));
        // the sign-in's storeSession writes these keys directly
        prefs.preferences.edit()
                .putString("5b70a46c-3fb5-48ff-9dcb-e8a83826e34c", "42")
                .putString("7f2819ca-b75a-4b85-8fc6-3e77cadd4abb", "token-1")
                .commit();
        assertTrue(AppUtils.isLoggedIn(prefs));
        assertEquals(42, prefs.getUserId());
        assertEquals("token-1", prefs.getAuthToken());

        prefs.saveUserId((String) null);
        assertFalse(AppUtils.isLoggedIn(prefs));
    }

    @Test
    public void signOutClearsTheSession() {
        prefs.saveUserId(7);
        prefs.saveToken("token-2");
        assertTrue(AppUtils.isLoggedIn(prefs));

        AppUtils.clearUserPreferences(RuntimeEnvironment.getApplication());

        assertFalse(AppUtils.isLoggedIn(prefs));
        assertEquals(-1, prefs.getUserId());
    }

    @Test
    public void channelSubscriptionsUseTheChannelKeys() {
        String key = SharedPrefManager.channelKeyForId(5);
        assertTrue(SharedPrefManager.isChannelKey(key));
        assertFalse(SharedPrefManager.isChannelKey("live_events_notifications"));

        prefs.addChannelSubscription(key);
        assertTrue(prefs.getChannelSubscriptions().contains(key));
        prefs.removeChannelSubscription(key);
        assertFalse(prefs.getChannelSubscriptions().contains(key));
    }
}
