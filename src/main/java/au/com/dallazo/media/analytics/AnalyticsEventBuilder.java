/*
 * Collects parameters into a Bundle for one named analytics event and sends it at most once to its
 * loggers, here a single Firebase logger. String values are cut to 100 characters, and messages
 * are split across numbered keys. Map values are sorted by type into the matching Bundle setter.
 * After log() has run, the builder sends nothing more. Each later string, long, double or map
 * parameter is reported as an "ovo_error" event.
 */
package au.com.dallazo.media.analytics;

import android.os.Bundle;

import au.com.dallazo.media.model.media.MediaItem;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit2.HttpException;

public class AnalyticsEventBuilder {
    private final List<AnalyticsEventLogger> loggers;
    private final Bundle params;
    private final String eventName;
    /**
     * Set by the first log(). Once it is true, log() returns without dispatching and most added
     * params trigger an ignored-param report.
     */
    private boolean logged;
    private MediaItem mediaItem;

    /**
     * Create event builder for event by name.
     */
    public AnalyticsEventBuilder(String eventName, FirebaseAnalytics analytics) {
        this.eventName = eventName;
        this.params = new Bundle();
        // Every builder, from either constructor, has exactly this one logger.
        this.loggers = Collections.singletonList((AnalyticsEventLogger) new FirebaseAnalyticsEventLogger(analytics));
    }

    /**
     * Create event builder for event by name.
     */
    public AnalyticsEventBuilder(String eventName, MediaItem mediaItem) {
        this(eventName, FirebaseAnalyticsEventLogger.getFirebaseAnalytics());
        this.mediaItem = mediaItem;
    }

    public final AnalyticsEventBuilder addString(String key, String value) {
        // A null value, such as a country not yet fetched, is skipped like in addLongString.
        if (value == null) return this;
        // Once the event is logged, the value is reported as ignored, yet it is still put into the
        // bundle, which will not be dispatched again.
        onParamIgnored(value);
        // Cuts the value to MAX_STRING_LEN: a 130-character value keeps its first 100 characters,
        // and a 40-character value is kept whole.
        value = value.substring(0, Math.min(value.length(), MAX_STRING_LEN));
        params.putString(key, value);
        return this;
    }

    public final AnalyticsEventBuilder addString(String key, int value) {
        return addString(key, String.valueOf(value));
    }

    public final AnalyticsEventBuilder addInt(String key, int value) {
        params.putInt(key, value);
        return this;
    }

    private AnalyticsEventBuilder addLong(String key, Long value) {
        onParamIgnored((String.valueOf(value)));
        params.putLong(key, value);
        return this;
    }

    private AnalyticsEventBuilder addDouble(String key, Double value) {
        onParamIgnored((String.valueOf(value)));
        params.putDouble(key, value);
        return this;
    }

    public final AnalyticsEventBuilder addParams(Map<String, Object> carouselData) {
        if (null != carouselData) {
            onParamIgnored(String.valueOf(carouselData));
            // Every key is logged with the 'rc_' prefix
            for(Map.Entry<String, Object> entry : carouselData.entrySet()) {
                // Types are matched by exact class, so a Boolean or Float value hits the
                // IllegalArgumentException. A null value throws NullPointerException from
                // getClass().
                if (String.class.equals(entry.getValue().getClass())) {
                    addString("rc_" + entry.getKey(), (String) entry.getValue());
                } else if (Integer.class.equals(entry.getValue().getClass())) {
                    addInt("rc_" + entry.getKey(), (int) entry.getValue());
                } else if (Long.class.equals(entry.getValue().getClass())) {
                    addLong("rc_" + entry.getKey(), (Long) entry.getValue());
                } else if (Double.class.equals(entry.getValue().getClass())) {
                    addDouble("rc_" + entry.getKey(), (Double) entry.getValue());
                } else {
                    throw new IllegalArgumentException("Invalid parameter type: " + entry.getValue().getClass().getName());
                }
            }
        }
        return this;
    }

    public final AnalyticsEventBuilder setSuccess(boolean success) {
        // Success is stored as a long: 1 for true and 0 for false.
        return addLong("success", success ? 1L : 0L);
    }

    public final AnalyticsEventBuilder addError(String errorKey, String message, Throwable throwable) {
        if (throwable != null) {
            // The throwable's toString() is stored under "exception" and cut to 100 characters
            // like any other string.
            addString("exception", throwable.toString());
        }
        return addString("error_key", errorKey)
                .addLongString("message", message);
    }

    public final AnalyticsEventBuilder addHttpError(String errorKey, String message, HttpException httpException) {
        // The status code and the HTTP status message form one exception string, such as "404: Not
        // Found".
        return addString("exception", httpException.code() +": "+ httpException.message())
                .addString("error_key", errorKey)
                .addLongString("message", message);
    }

    private AnalyticsEventBuilder addLongString(String key, String string) {
        if (string == null) return this;

        // A message of exactly 100 characters stays under the plain key; only longer messages are
        // split.
        if (string.length() <= MAX_STRING_LEN) {
            return addString(key, string);
        } else {
            // Split into numbered chunks of at most MAX_STRING_LEN characters
            int keyIdx = 0;
            int startIdx = 0;
            int endIdx = MAX_STRING_LEN;
            int maxIdx = string.length();
            // A 250-character message under key "message" becomes message0 with characters 0–99,
            // message1 with 100–199 and message2 with 200–249. endIdx is clamped to the length, so
            // the last chunk may be shorter.
            while (startIdx < maxIdx) {
                addString(key + keyIdx, string.substring(startIdx, endIdx));
                keyIdx++;
                int nextEndIdx = Math.min(endIdx + MAX_STRING_LEN, maxIdx);
                startIdx = endIdx;
                endIdx = nextEndIdx;
            }

            return this;
        }
    }

    private void onParamIgnored(String param) {
        if (logged) {
            final String error = String.format("Event %s has been logged. Ignoring param %s", eventName, param);
            logIgnoredParam(param);
        }
    }

    public final void log() {
        if (logged) {
            final String error = String.format("Event %s has been logged. Skipping subsequent attempt to log it again", eventName);
            return;
        }

        // The flag is set before dispatching, so this builder's event goes out at most once.
        logged = true;
        dispatch(eventName, params);
    }

    private void dispatch(String eventName, Bundle bundle) {
        for(AnalyticsEventLogger logger : loggers) {
            logger.log(eventName, bundle);
        }
    }

    /**
     * The report goes straight to the loggers rather than through log(), so it is sent even though
     * this builder is already logged.
     */
    private void logIgnoredParam(String param) {
        Bundle bundle = new Bundle();
        bundle.putString("error_key", "ignored_event");
        bundle.putString("event", eventName);
        bundle.putString("param", param);
        dispatch("ovo_error", bundle);
    }
    public static final String TAG = AnalyticsEventBuilder.class.getSimpleName();
    private static final int MAX_STRING_LEN = 100;
}
