/*
 * Forwards analytics events to Firebase Analytics. "video_play_event" is dropped entirely, and
 * every other event's bundle gets a flag saying whether the user holds an auth token.
 */
package au.com.dallazo.media.analytics;

import android.os.Bundle;

import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.util.SharedPrefManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsEventLogger implements AnalyticsEventLogger {
	private final FirebaseAnalytics firebaseAnalytics;

	public FirebaseAnalyticsEventLogger(final FirebaseAnalytics analytics) {
		this.firebaseAnalytics = analytics;
	}

	public static FirebaseAnalytics getFirebaseAnalytics() {
		return ServiceLocator.requireInstance().analytics;
	}

	@Override
	public final void log(final String eventName, final Bundle bundle) {
        switch (eventName) {
            case "video_play_event":
                break;
            default:
                // The flag is written into the caller's own bundle. It is left out when no
                // SharedPrefManager instance exists yet.
                SharedPrefManager prefs = SharedPrefManager.peekInstance();
                if(prefs != null) {
                    bundle.putBoolean("is_user_logged_in", prefs.getAuthToken() != null);
                }
                this.firebaseAnalytics.logEvent(eventName, bundle);
        }
	}
}
