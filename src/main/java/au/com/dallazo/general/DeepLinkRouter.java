/*
 * Maps deep-link URLs to the activity that displays them. Both resolve methods scan one table of
 * anchored patterns, built once at class load, and the first pattern whose find() succeeds sets
 * the target class. resolveViewIntent copies the incoming VIEW intent, while resolveUrlIntent
 * builds a bare one from a string.
 */
package au.com.dallazo.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import au.com.dallazo.media.activity.CalendarActivity;
import au.com.dallazo.media.activity.CategorySummaryActivity;
import au.com.dallazo.media.activity.ChannelSummaryActivity;
import au.com.dallazo.media.activity.VideoDetailActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class DeepLinkRouter {

	/**
	 * Every path ends in $ and has a distinct tail, so at most one route matches a URL;
	 * overlapping patterns would make the result depend on HashMap iteration order.
	 */
	private static final Map<Pattern, Class<? extends Activity>> routes;

	static {
		Map<Pattern, Class<? extends Activity>> initMap = new HashMap<>();
		initMap.put(compilePattern("*/channel/\\d+$"), ChannelSummaryActivity.class);
		// A URL ending in /channel/42/7 lands here and not on the channel route, which needs the
		// string to end right after the first number.
		initMap.put(compilePattern("*/channel/\\d+/\\d+$"), VideoDetailActivity.class);
		initMap.put(compilePattern("*/category/\\d+$"), CategorySummaryActivity.class);
		initMap.put(compilePattern("*/channel/\\d+/events$"), CalendarActivity.class);
		initMap.put(compilePattern("*/event/\\d+$"), VideoDetailActivity.class);
		routes = initMap;
	}

	public static Intent resolveViewIntent(Context context, Intent viewIntent) {
		// Returns null for a missing intent, a non-VIEW action, a missing URI or a URI that
		// matches no route.
		if (viewIntent == null || !Intent.ACTION_VIEW.equals(viewIntent.getAction())) return null;

		Uri data = viewIntent.getData();
		if (data == null) return null;

		Intent result = null;
		String uriString = data.toString();
		for (Map.Entry<Pattern, Class<? extends Activity>> route : routes.entrySet()) {
			if (route.getKey().matcher(uriString).find()) {
				Class<? extends Activity> activityClass = route.getValue();
				// Copy the incoming intent so its data, flags and extras are passed on
				result = new Intent(viewIntent);
				result.setClass(context, activityClass);
				break;
			}
		}

		return result;
	}

	public static Intent resolveUrlIntent(Context context, String uriString) {
		if (uriString == null) {
			return null;
		}
		Intent result = null;
		for (Map.Entry<Pattern, Class<? extends Activity>> route : routes.entrySet()) {
			if (route.getKey().matcher(uriString).find()) {
				Class<? extends Activity> activityClass = route.getValue();
				result = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
				result.setClass(context, activityClass);
				break;
			}
		}

		return result;
	}

	// Prefixes the path pattern with the deep link host
	private static Pattern compilePattern(String pattern) {
		return Pattern.compile("^https://app.media.example/".concat(String.valueOf(pattern)));
	}
}
