package au.com.dallazo.media.analytics;

import android.os.Bundle;

/**
 * Tracks analytics events.
 */
public interface AnalyticsEventLogger {
	/**
	 * Log event with params.
	 */
	void log(String eventName, Bundle bundle);
}
