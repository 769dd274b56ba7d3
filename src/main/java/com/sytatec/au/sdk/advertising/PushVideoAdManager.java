/*
 * Defines the base type for ad managers, which also listen for audio focus changes, and a static
 * hook that runs when an ad finishes. The hook closes the ad sensation on the service's current
 * playlist and asks the service to release audio focus if it is idle. It then adjusts the stored
 * content presentation strategy based on the completion code. The two enums pair each outcome or
 * action with a fixed integer code.
 */
package com.sytatec.au.sdk.advertising;

import android.media.AudioManager;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;
import com.sytatec.au.sdk.notification.ReinforcementLearning;

/**
 * Base class for ad managers. Also reports the completion of ad playback.
 */
public abstract class PushVideoAdManager implements AudioManager.OnAudioFocusChangeListener {

    private final static String LOG_TAG = PushVideoAdManager.class.getSimpleName();

    public abstract boolean isAdReady();

    public abstract String getAdName();

    public static void reportAdCompletion(AdCompletionCode completionCode) {
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(LOG_TAG, "Ad playback complete with code: " + completionCode + ". Amount watched: " + 0);
        }

        PushVideoNotificationService pushService = ServiceBroker.getInstance().getService(PushVideoNotificationService.class);

        // With no playlist there is no sensation to finish, but the audio focus and strategy steps
        // below still run.
        if (pushService.playlist != null) {
            pushService.playlist.eventsRecord.finishSensation(completionCode);
        }
        pushService.releaseAudioFocusIfIdle();

        int savedStrategy = pushService.preferences.getInt("CONTENT_PRESENTATION_STRATEGY", 0);
        // Only stored strategies 1 and 2 are changed; 0 or any other value is left as is. For
        // example, a stored 2 with SUCCESS becomes 1, and a stored 1 with OTHER becomes 0.
        if (savedStrategy == 1 || savedStrategy == 2) {

            switch (completionCode) {
                case SUCCESS:
                    pushService.preferences.setInt("CONTENT_PRESENTATION_STRATEGY", 1);
                    break;
                case NO_FILL:
                case TERMINATED:
                    // NO_FILL and TERMINATED reset the learning state but keep the stored strategy
                    // unchanged.
                    ReinforcementLearning.reset();
                    break;
                case OTHER:
                    pushService.preferences.setInt("CONTENT_PRESENTATION_STRATEGY", 0);
                    break;
            }
        }
    }

    public enum AdCompletionCode {
        SUCCESS(1),
        NO_FILL(2),
        OTHER(3),
        TERMINATED(4);

        /**
         * This is an explicit code, 1 to 4, kept apart from ordinal() so reordering the constants
         * does not change it.
         */
        public final int mAnalyticsCode;

        private AdCompletionCode(int analyticsCode) {
            this.mAnalyticsCode = analyticsCode;
        }
    }

    public enum AdActionCode {
        NO_ACTION(0),
        ENDCARD_CLICKED(1),
        ACTION_PERFORMED(2);

        public final int mAnalyticsCode;

        private AdActionCode(int analyticsCode) {
            this.mAnalyticsCode = analyticsCode;
        }
    }
}
