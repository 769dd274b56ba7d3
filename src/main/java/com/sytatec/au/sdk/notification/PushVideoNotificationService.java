/*
 * Decides when to post a rich video notification and when to start unlock playback instead. Checks
 * arrive through onScreenOn or the scheduled "com.sytatec.notif.check" broadcast and go to
 * triggerNotificationCheck. That method gates on the display flag and curfew, prefers an ASAP
 * video, and otherwise asks evaluateDisplayAction. evaluateDisplayAction either plays a playlist
 * under audio focus or returns a video for showNotification. The preference keys
 * last_notification_time, next_notification_time and last_notification_video_id, plus the playlist
 * field, carry state between checks. initialize must run before onTick, and onTick sets the
 * running flag that pause clears.
 */
package com.sytatec.au.sdk.notification;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;

import co.valnoren.push_video_sdk.R;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.PublicationOrderVideoComparator;
import com.sytatec.au.foundation.contentselection.ContentSelectionService;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.context.HighLevelContext;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.scoring.ScoringService;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.DeepLinkAction;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.advertising.PushVideoAdManager;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.push.SubscriptionResponse;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * Acts both as a broker-managed service (initialize, onTick, pause, release) and as an event
 * listener, so push subscription results reach onEvent once onTick has registered it.
 */
public class PushVideoNotificationService implements EventListener, IncomingServiceInterface {

    public static final String TAG = "PushVideoNotificationService";
    /**
     * Set only by the constructor; used for system services, preferences and starting activities.
     */
    Context context;

    /**
     * Filled by initialize from the broker, like most collaborators below; they stay null until
     * then.
     */
    public DataService dataService;
    private PolicyService policyService;
    private EventManager eventManager;
    public ServiceBroker serviceBroker;
    public PushVideoPreferences preferences;
    private SensationService sensationService;
    private ScoringService scoringService;
    /**
     * Not assigned in this class; when non-null it is the audio focus listener and keeps focus
     * held while a playlist runs.
     */
    public PushVideoAdManager adManager;
    /**
     * The current playlist, or null when none is active; startPlaylist keeps an existing one, and
     * releaseAudioFocusIfIdle or a new unlock experience clears it.
     */
    public Playlist playlist;
    /**
     * Gate for showNotification: true after onTick, false after pause.
     */
    private boolean serviceRunning;
    private HttpRestClient httpRestClient;
    public ContentSelectionService contentSelectionService;
    /**
     * Every descriptor that showNotification posts is added here.
     */
    public final VideoQueue videoQueue = new VideoQueue(this);
    // A task started for a playlist; a new playlist cancels it
    public Future<?> pendingTask;

    /**
     * Only stores the context; initialize must be called before any check, because every service
     * field is still null.
     */
    public PushVideoNotificationService(Context context) {
        this.context = context;
    }

    /**
     * Wrapper function to be able to use startActivity with options through different versions
     */
    public static void startActivityWithAnimation(Intent intent, int animation, Context context) {
        // On API 16 and later the custom enter animation is passed as options with no exit
        // animation (0); older versions start the activity without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Bundle bundle = ActivityOptions.makeCustomAnimation(context, animation, 0).toBundle();
            context.startActivity(intent, bundle);
        } else {
            context.startActivity(intent);
        }
    }

    public final void startPlayServicesCheck() {

        try {
            // Any exception from the Play services check is logged and swallowed, so callers
            // continue whatever the result.
            ensurePlayServices();
        } catch (Exception e) {
            LogIncoming.logError(TAG, "Unable to send /2/subscription id to server", e);
        }

    }

    /**
     * Returns true only when the availability status is 0 (success). A user-recoverable status is
     * reported with code 2020 and fires the platform resolution intent; any other failure is
     * reported with code 2001. Both reports carry the status and the recoverable flag as details.
     */
    private boolean isGooglePlayAvailable() {

        boolean isGooglePlayAvailable = false;

        try {
            // Class.forName throws ClassNotFoundException when the library is absent; the catch
            // below then leaves the result false.
            Class<?> cls = Class.forName("com.google.android.gms.common.GooglePlayServicesUtil");
            if (cls != null) {
                //Google play service stuff exists in the app
                int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
                if (status != 0) {
                    if (LogIncoming.enabled) {
                        LogIncoming.logError(TAG, "GOOGLE PLAY check availability result code: " + status);
                    }
                    boolean isUserRecoverableError = GooglePlayServicesUtil.isUserRecoverableError(status);
                    Map<String, Object> errorParams = new HashMap<String, Object>();
                    errorParams.put("code", status);
                    errorParams.put("user_recoverable", isUserRecoverableError);
                    if (isUserRecoverableError) {
                        if (LogIncoming.enabled) {
                            LogIncoming.logWarning(TAG, "GOOGLE PLAY isUserRecoverableError YES");
                        }
                        sensationService.reportUnrecoverableErrorWithDetails(2020, "Google Play services is not available", errorParams);
                        try {
                            // A null pending intent means no resolution is offered, so nothing is
                            // sent; request code 0 is used.
                            PendingIntent pendingResult = GooglePlayServicesUtil.getErrorPendingIntent(status, context, 0);
                            if (pendingResult != null) {
                                pendingResult.send();
                            }
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (LogIncoming.enabled) {
                            LogIncoming.logWarning(TAG, "GOOGLE PLAY isUserRecoverableError NO");
                        }
                        sensationService.reportUnrecoverableErrorWithDetails(2001, "Google Play services failure", errorParams);
                    }

                } else {
                    isGooglePlayAvailable = true;
                }

                if (isGooglePlayAvailable && LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "Google Play is ready and available");
                }
            }

        } catch (ClassNotFoundException e) {
            // Google Play services library is not part of the app
        }

        return isGooglePlayAvailable;
    }

    /**
     * Only logs when Play services is unavailable; the result is not used further.
     */
    private void ensurePlayServices() {
        boolean mContainsPlayServices = isGooglePlayAvailable();
        if (!mContainsPlayServices) {
            LogIncoming.logWarning(TAG, "No Google Play Services APK found.Requesting feed.");
        }
    }

    public final long getNextNotificationTime() {
        // -1 means no check time has been stored yet; scheduleNextAction writes this key.
        return preferences.getLong("next_notification_time", -1L);
    }

    /**
     * Strategy 1 or 2 selects unlock playback and any other value selects notifications. A check
     * one minimum interval ahead is always scheduled first, and scheduleNextAction may then move
     * it. Only notification mode returns a descriptor; playback mode plays directly and returns
     * null.
     */
    private UnifiedVideoDescriptor evaluateDisplayAction(String action) {
        // First determine if we should show a video nag, or an ad
        int type = preferences.getInt("CONTENT_PRESENTATION_STRATEGY", 0);
        boolean shouldPlayAds = type == 1 || type == 2;
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Evaluating display action using presentation strategy: " + type);
        }

        Policy policy = policyService.getPolicy();
        Pair<Integer, Integer> interval = policy.notificationInterval;

        long now = System.currentTimeMillis();
        // interval.first is in seconds, so a minimum of 3600 schedules the next check at now +
        // 3,600,000 ms.
        long nextTime = now + (policy.notificationInterval.first * 1000);
        serviceBroker.scheduleBroadcast(nextTime, "com.sytatec.notif.check", true);
        // -1 when nothing has ever been shown, so both interval tests below pass on the first run.
        long lastShown = preferences.getLong("last_notification_time", -1L);

        // Example: lastShown = 1,000,000, interval (3600, 86400), now = 5,000,000 gives minimum
        // passed (5,000,000 > 4,600,000) and maximum not passed (limit 87,400,000).
        boolean minIntervalPassed = now > lastShown + (interval.first * 1000);
        boolean maxIntervalPassed = now > lastShown + interval.second * 1000;
        Pair<Boolean, Boolean> intervalsPassedStatus = new Pair<Boolean, Boolean>(minIntervalPassed, maxIntervalPassed);

        // An unfinished playlist is closed here, with its sensation ended as OTHER, so that each
        // unlock starts a fresh one.
        if (shouldPlayAds && contentSelectionService.hasVideoToShow()) {
            if (playlist != null) {
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(Playlist.TAG, "Forcing finish of incomplete playlist");
                }
                playlist.finish(false);
                playlist.eventsRecord.finishSensation(PushVideoAdManager.AdCompletionCode.OTHER);
                playlist = null;
            }

            // Only the unlock action can start playback; in this mode other actions return null,
            // and the check scheduled above remains.
            if (Intent.ACTION_USER_PRESENT.equals(action)) {

                // Strategy 2 is the test mode, which always plays
                boolean playAd = preferences.getInt("CONTENT_PRESENTATION_STRATEGY", 0) == 2;
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "Test mode? " + playAd);
                }

                if (!playAd) {
                    // Besides deciding, this writes next_notification_time and reschedules the
                    // check broadcast.
                    boolean shouldPlayAd = scheduleNextAction(action, intervalsPassedStatus);
                    if (LogIncoming.enabled) {
                        LogIncoming.logInfo(TAG, "Should play ad? " + shouldPlayAd);
                    }
                    playAd = shouldPlayAd;
                }

                if (!playAd) {
                    return null;
                }

                // Unlocked: play the next video instead of posting a notification
                UnifiedVideoDescriptor next = contentSelectionService.getNextVideo();
                // next may be null here when an ad manager exists; the null descriptor is then
                // handed to startPlaylist.
                if (next != null || adManager != null) {
                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    AudioManager.OnAudioFocusChangeListener listener;
                    if (adManager == null) {
                        // requestAudioFocus needs a listener, so a no-op one is used when there is
                        // no ad manager.
                        listener = new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focus) {
                                //No-op
                            }
                        };
                    } else {
                        listener = adManager;
                    }

                    // Playback starts only if full music-stream focus is granted; otherwise
                    // nothing is played and the interval clock is left alone.
                    int res = audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    boolean playNow = res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    if (playNow) {
                        // Written before playback so that unlock plays restart the interval clock
                        // just as notifications do.
                        preferences.setLong("last_notification_time", System.currentTimeMillis());
                        if (LogIncoming.enabled) {
                            LogIncoming.logInfo(TAG, "Selected video from feed for unlock experience: " + next);
                        }
                        startPlaylist(next, 3);
                        // Focus is released at once when no playlist resulted or no ad manager
                        // would hold it; otherwise releaseAudioFocusIfIdle releases it when the
                        // playlist ends.
                        if (playlist == null || adManager == null) {
                            audioManager.abandonAudioFocus(listener);
                        }
                    } else if (LogIncoming.enabled) {
                        LogIncoming.logInfo(TAG, "Audio focus not granted. Skipping playback");
                    }
                }
            } else if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Not a presence event - skipping scheduling of user presence presentation");
            }
        } else if (!shouldPlayAds && contentSelectionService.hasVideoToShow()) {
            // We are not in the ads/unlock experience
            boolean showNotification = scheduleNextAction(action, intervalsPassedStatus);
            if (showNotification) {
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "Interval passed - posting notification");
                }
                return contentSelectionService.getNextVideo();
            }
        }
        return null;
    }

    /**
     * Shows when the maximum interval has passed, or when the minimum has passed and the timing
     * check agrees. When showing, the next check is set one minimum interval out; otherwise it is
     * set at now + getTimingDeadline. The time is persisted and scheduled in both cases.
     */
    private boolean scheduleNextAction(String action, Pair<Boolean, Boolean> intervalsPassedStatus) {

        long triggerIn;
        long now = System.currentTimeMillis();

        long passedInactivityDeadline = getTimingDeadline();

        triggerIn = now + passedInactivityDeadline;
        boolean showNotification;

        // && binds tighter than ||, so the maximum interval alone is enough, and passesTimingCheck
        // runs only when the maximum has not passed but the minimum has.
        if (intervalsPassedStatus.second || intervalsPassedStatus.first && passesTimingCheck(action)) {
            Pair<Integer, Integer> interval = getPolicyInterval();
            triggerIn = now + interval.first * 1000;
            showNotification = true;
        } else {
            showNotification = false;
        }

        preferences.setLong("next_notification_time", triggerIn);

        serviceBroker.scheduleBroadcast(triggerIn, "com.sytatec.notif.check", true);

        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Minimum interval passed: " + intervalsPassedStatus.first);
            LogIncoming.logInfo(TAG, "Max interval passed: " + intervalsPassedStatus.second);
            LogIncoming.logInfo(TAG, "Next action check time: " + new Date(triggerIn));
        }

        return showNotification;
    }

    /* Checks if the value is within the curfew time window
     *
     * @return true if the notification should be delayed based on a curfew.
     */
    private static boolean isInCurfew(Policy policy) {
        // The curfew pair holds the start and end as seconds since local midnight; with no curfew
        // the method returns false.
        Pair<Integer, Integer> curfew = policy.curfew;
        if (curfew != null) {
            long timeInMillis = Calendar.getInstance().getTimeInMillis();
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);
            // Seconds elapsed today; 22:30 gives 81,000.
            long ts = timeInMillis - midnight.getTimeInMillis();
            int now = (int) (ts / 1000);
            int start = curfew.first;
            int end = curfew.second;
            boolean inCurfew;
            // When start < end the window lies within one day; otherwise it wraps midnight.
            // Example: start 79,200 (22:00) and end 25,200 (07:00) put both 81,000 and 3,600
            // inside. Both bounds are exclusive.
            if (start < end) {
                inCurfew = now > start && now < end;
            } else {
                inCurfew = now > start || now < end;
            }
            return inCurfew;
        }
        return false;
    }

    /**
     * Entry point for every check. Nothing happens while display is disabled or curfew is active.
     * An ASAP video is posted without any interval test; only when none qualifies does
     * evaluateDisplayAction decide.
     */
    public final void triggerNotificationCheck(String action) {
        policyService.getPolicy();

        if (canDisplayNotification()) {
            // ASAP videos bypass the presentation strategy, the intervals and the timing check
            // entirely.
            UnifiedVideoDescriptor video = pickNextVideo(DataService.getUnseenDownloadedAsapVideos());

            if (video == null) {
                video = evaluateDisplayAction(action);
            }

            if (video != null) {
                showNotification(video);
            }
        }
    }

    /**
     * Sorts the caller's list in place by publication order and returns the first video whose ASAP
     * deadline (seconds) has not passed and which is not embargoed at the current millisecond.
     * Returns null for an empty list or when none qualifies.
     */
    private static UnifiedVideoDescriptor pickNextVideo(List<UnifiedVideoDescriptor> videos) {
        Collections.sort(videos, new PublicationOrderVideoComparator());
        // Return the first video, in publication order, that passes the time checks
        UnifiedVideoDescriptor firstVideo = null;
        // Seconds for the asap deadline; the embargo is in milliseconds.
        long now = System.currentTimeMillis() / 1000;

        for (UnifiedVideoDescriptor video : videos) {
            // Example: with now = 1,700,000,000 s, a deadline of 1,699,999,999 is skipped, while a
            // deadline equal to now still qualifies.
            if (video.getAsapDeadline() >= now && !video.isEmbargoedAt(now * 1000)) {
                firstVideo = video;
                break;
            }

        }
        return firstVideo;
    }

    /**
     * Returns the milliseconds left until the maximum interval runs out: interval.second * 1000
     * minus the time since the last display. For example, a maximum of 86,400 s with the last
     * display 3,600,000 ms ago gives 82,800,000. The hour figures computed first only feed the
     * debug log.
     */
    private long getTimingDeadline() {
        Pair<Integer, Integer> interval = policyService.getPolicy().notificationInterval;
        // Defaults to 0 here, unlike the -1 used elsewhere; with nothing shown, the elapsed time
        // is the whole epoch time and the result is negative.
        long lastShown = preferences.getLong("last_notification_time", 0L);
        long timeSinceDisplay = 0;
        if ((int) (System.currentTimeMillis() - lastShown) / 3600000 > 0){
             timeSinceDisplay = (int) (System.currentTimeMillis() - lastShown) / 3600000;
        }

        long totalInactive = (interval.second / 3600000) - timeSinceDisplay;
        if (LogIncoming.enabled){
            LogIncoming.logDebug(TAG, "Timing Deadline in hours " + totalInactive);
        }

        if (isNotificationDisplayEnabled()) {
            LogIncoming.logInfo(TAG, "Notifications enabled");
        }

        long toTimeSinceDisplay = timeSinceDisplay;

        // If lastShown lies in the future, the elapsed hour count stays 0 and the full maximum
        // interval is returned.
        if (System.currentTimeMillis() - lastShown > 0) {
            toTimeSinceDisplay = System.currentTimeMillis() - lastShown;
        }

        long active = interval.second * 1000 - toTimeSinceDisplay;
        return active;
    }

    /**
     * The user display flag is checked before the curfew; both must allow display.
     */
    private boolean canDisplayNotification() {
        if (!isNotificationDisplayEnabled()) {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Notification display disabled.");
            }
            return false;
        }

        Policy policy = policyService.getPolicy();
        if (isInCurfew(policy)) {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Curfew active. Waiting until next notification window");
            }
            return false;
        }
        return true;
    }

    private Pair<Integer, Integer> getPolicyInterval() {
        // Reads the policy through the broker rather than the policyService field; the interval
        // pair matches the one used by evaluateDisplayAction.
        PolicyService pushService = serviceBroker.getService(PolicyService.class);
        Policy result = pushService.getPolicy();
        return result.notificationInterval;
    }

    /**
     * Passes outright when the policy does not delay while idle. Otherwise it passes only for the
     * unlock action, with the rule-based context right and the timing algorithm active. The stored
     * reason is reset first whenever an algorithm exists.
     */
    private boolean passesTimingCheck(String action) {
        if (TimingAlgorithmFactory.getAlgorithm() != null) {
            TimingAlgorithm.resetReason();
        }

        Policy policy = policyService.getPolicy();
        if (!policy.delayWhileIdle) {
            // Timing check not enabled, so it passes.
            return true;
        }

        if (!Intent.ACTION_USER_PRESENT.equals(action)) {
            // timing check failed since not user present.
            return false;
        }

        boolean rightContext = RuleBasedTiming.isRightContext();
        TimingAlgorithm algorithm = TimingAlgorithmFactory.create();
        LogIncoming.logInfo(TAG, "Using timing algorithm " + algorithm.getClass().getName());
        if (rightContext && algorithm.isActive()) {
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(TAG, "Timing and context said yes: Use min delay");
            }
            return true;
        } else if (LogIncoming.enabled && rightContext) {
            LogIncoming.logDebug(TAG, "Timing said no: Use max delay");
        } else if (LogIncoming.enabled) {
            LogIncoming.logDebug(TAG, "Wrong context: Use max delay");
        }
        return false;
    }

    private void postNotification(int notificationId, Notification notification) {
        NotificationManager mNotificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (mNotificationManager != null) {
            // The opened flag is reset before posting; with a null manager nothing is posted, but
            // showNotification still records the display.
            preferences.setPrevNotificationOpened(0);
            mNotificationManager.notify(notificationId, notification);
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Posted notification with id " + notificationId);
            }
        } else {
            LogIncoming.logWarning(TAG, "Something happened to mNotificationManager - value null ...");
        }
    }

    /**
     * Does nothing while stopped or when the video equals the last posted one; that duplicate case
     * only resets ReinforcementLearning. The download id doubles as the notification id, so
     * replacing the previous notification means cancelling by its download id. After building, the
     * time and count are recorded before posting, then the shown event, queue, bootstrap reset and
     * rank count follow.
     */
    public final void showNotification(UnifiedVideoDescriptor descriptor) {

        // serviceRunning is set by onTick and cleared by pause, so nothing is posted between
        // pause and the next onTick.
        if (!serviceRunning) {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Service stopped. Not posting notification");
            }
            return;
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        final String lastVideoId = getLastNotificationVideoId();

        // A null last id never equals a video id, so the first notification always goes ahead.
        if (!descriptor.getVideoId().equals(lastVideoId)) {

            if (lastVideoId != null) {
                UnifiedVideoDescriptor lastVideo = dataService.getVideo(lastVideoId);
                // Cancels by the previous video's download id, narrowed to int, which is the id it
                // was posted under.
                if (lastVideo != null && policyService.getPolicy().replaceExisting) {
                    // Cancel it
                    mNotificationManager.cancel((int) lastVideo.getDownloadId());
                }
            }

            // Only positive download ids are remembered; a video with id 0 or below is posted but
            // is neither cancelled by the next post nor caught by the duplicate check.
            if (descriptor.getDownloadId() > 0) {
                // Save this to support "Replace existing" notifications consistently.
                preferences.setString("last_notification_video_id", descriptor.getVideoId());
            }

            Notification notification;

            notification = new NotificationFull().buildNotification(descriptor, context);

            // Narrowing the long download id to int keeps only its low 32 bits.
            int notificationId = (int) descriptor.getDownloadId();
            // Store the last notification time and the daily notification count
            recordNotificationShown();
            // Time and count are recorded just above, before posting, so they advance even if
            // posting fails.
            postNotification(notificationId, notification);
            preferences.setPrevNotificationOpened(0);

            sendNotificationShownEvent(descriptor);
            videoQueue.add(descriptor);

            preferences.resetBootstrapTimes();

            // update Rank Download count
            scoringService.updateRankDownloadCount(descriptor);

            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Posted notification for video: " + descriptor);
            }
        } else {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Video matches last posted notification. Skipping: " + descriptor);
            }
            // Reached when the selection returns the same video as the last posted notification.
            ReinforcementLearning.reset();
        }
    }

    private void recordNotificationShown() {
        // Restarts the interval clock used by evaluateDisplayAction and getTimingDeadline; the
        // counter is only incremented by one here and never reset.
        preferences.setLong("last_notification_time", System.currentTimeMillis());
        int shownNotifCount = preferences.getInt("LAST_DAY_NOTIFICATION_COUNT", 0);
        preferences.setInt("LAST_DAY_NOTIFICATION_COUNT", shownNotifCount + 1);
    }

    private String getLastNotificationVideoId() {
        // Cleared to null by recordPlaybackResult and cancelNotification, which lets the same
        // video be posted again.
        return preferences.getString("last_notification_video_id");
    }

    public final boolean isNotificationDisplayEnabled() {
        // Uses the default shared preferences rather than PushVideoPreferences; display stays
        // enabled until explicitly turned off.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("NOTIFICATION_DISPLAY_ACTIVE", true);
    }

    public final void setNotificationDisplayEnabled(boolean enabled, String reason) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("NOTIFICATION_DISPLAY_ACTIVE", enabled);
        // A null or empty reason is stored as "NONE"; apply writes asynchronously.
        editor.putString("PREFS_NOTIFICATION_DISPLAY_TOGGLE_REASON", TextUtils.isEmpty(reason) ? "NONE" : reason);
        editor.apply();

        // Downloads follow the display flag, so disabling display also stops prefetching.
        PushVideoDownloadService downloadService = serviceBroker.getService(PushVideoDownloadService.class);
        downloadService.setDownloadEnabled(enabled);
    }

    /**
     * Only a positive duration marks the notification as opened and starts scoring. The last id is
     * cleared in every case, including a null video, so the next check may post the same video
     * again.
     */
    public final void recordPlaybackResult(UnifiedVideoDescriptor video, int duration, boolean fullyWatched) {
        if (video != null) {
            dataService.recordVideoWatched(video, System.currentTimeMillis(), duration, fullyWatched);
            if (duration > 0) {
                preferences.setPrevNotificationOpened(1);
                // Any playback counts as an engagement, so start scoring
                scoringService.tryStartScoring();
            }
        }
        // Force reset the last notification even if it was opened
        preferences.setString("last_notification_video_id", null);
    }

    /**
     * Marks the sensation as unsent and records it with the service's context types, then stores
     * the presentation time for the video.
     */
    private void sendNotificationShownEvent(UnifiedVideoDescriptor unifiedVideoDescriptor) {
        SensationBuilder.SensationTypes type = SensationBuilder.SensationTypes.ISDK_RICH_NOTIFICATION_SHOWN_EVENT;
        SensationBuilder builder = new SensationBuilder(type);
        // Reason code
        int reasonCode = TimingAlgorithmFactory.getReasonCode();
        builder.setTimestamp(SensationBuilder.RICH_NOTIFICATION_SHOWN.TIMESTAMP)
                .put(SensationBuilder.RICH_NOTIFICATION_SHOWN.VIDEO_ID, unifiedVideoDescriptor.getVideoId())
                .put(SensationBuilder.RICH_NOTIFICATION_SHOWN.NOTIFICATION_REASON, reasonCode);
        builder.sent = false;

        sensationService.recordBuilderWithContext(builder, sensationService.contextTypes);

        dataService.recordPresentation(unifiedVideoDescriptor.getVideoId(), System.currentTimeMillis()); // update the last notified timestamp for this item
    }

    /**
     * Cancels by the download id used when posting and clears the last id, so the same video can
     * be posted again.
     */
    public final void cancelNotification(UnifiedVideoDescriptor video) {
        preferences.setString("last_notification_video_id", null);
        NotificationManager notificationMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationMgr.cancel((int) video.getDownloadId());
    }

    /**
     * Resolves collaborators from the singleton broker; it must run before onTick or any check.
     * adManager and httpRestClient are not set here.
     */
    @Override
    public final void initialize() {
        serviceBroker = ServiceBroker.getInstance();
        dataService = serviceBroker.getService(DataService.class);
        policyService = serviceBroker.getService(PolicyService.class);
        eventManager = serviceBroker.getService(EventManager.class);
        preferences = serviceBroker.getService(PushVideoPreferences.class);
        sensationService = serviceBroker.getService(SensationService.class);
        scoringService = serviceBroker.getService(ScoringService.class);
        contentSelectionService = serviceBroker.getService(ContentSelectionService.class);
    }

    /**
     * Marks the service running and registers for level-2 events, the level that onEvent filters
     * on. It schedules the first check 10 s out. On API 26 and later it creates the silent
     * "video_notifications" channel that areNotificationsEnabled looks up.
     */
    @Override
    public final void onTick() {
        // initialize must have run first, because eventManager, serviceBroker and preferences are
        // used here.
        this.serviceRunning = true;
        eventManager.addListener(this, 2);
        serviceBroker.scheduleBroadcast(System.currentTimeMillis() + 10000L, "com.sytatec.notif.check", true);
        httpRestClient = serviceBroker.getService(HttpRestClient.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = serviceBroker.context.getString(R.string.g);
            String description = serviceBroker.context.getString(R.string.f);

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("video_notifications", name, importance);
            mChannel.setDescription(description);

            // disable sound but retain visibility
            mChannel.setSound(null, null);

            NotificationManager notificationManager = serviceBroker.context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);
        }

    }

    /**
     * Only clears the flag; the listener and scheduled checks stay, and showNotification returns
     * early while unlock playback in evaluateDisplayAction does not test this flag.
     */
    @Override
    public final void pause() {
        serviceRunning = false;
    }

    @Override
    public final void release() {
        NotificationManager mNotificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // cancelAll removes every notification posted by the app, not only those from this
        // service.
        mNotificationManager.cancelAll();
        if (LogIncoming.enabled) {
            LogIncoming.logWarning(TAG, "Purge - Notifications cancelled");
        }
    }

    @Override
    public final boolean isBusy() {
        return false;
    }

    /**
     * A saved player class receives the video as bundle extras; without one, the notification
     * title is parsed as a URI and viewed as video/mp4.
     */
    final Intent buildPlayerIntent(UnifiedVideoDescriptor video) {
        Intent intent;
        // When no player class is saved, the notification title is parsed as a URI and opened
        // through any app that handles video/mp4.
        Class cls = preferences.getSavedClass("VIDEO_PLAYER");
        if (cls != null) {
            intent = new Intent(context, cls);
            intent.putExtras(VideoEntity.toBundle(video));
        } else {
            String videoURI = video.getNotificationTitle();
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.parse(videoURI), "video/mp4");
        }
        return intent;
    }

    /**
     * Request code 0 with FLAG_CANCEL_CURRENT means a new intent with the same action and category
     * replaces an earlier one; extras are not part of PendingIntent matching. The result is
     * immutable.
     */
    final PendingIntent buildBroadcastIntent(UnifiedVideoDescriptor video, String action) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        intent.setAction(action);
        intent.addCategory(context.getPackageName());
        intent.putExtras(VideoEntity.toBundle(video));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean hasOptedInToPresencePlay() {
        // Defaults to true, so presence play runs unless the user stored false.
        return preferences.getBoolean("PREF_KEY_PRESENCE_PLAY_HAS_OPTED_IN", true);
    }

    /**
     * An existing playlist is kept and the new video and source are ignored; each call then
     * advances playback.
     */
    public final void startPlaylist(UnifiedVideoDescriptor video, int source) {
        if (playlist != null) {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Continuing playlist: " + playlist);
            }
        } else {
            playlist = createPlaylist(video, source);
        }
        releaseAudioFocusIfIdle();
    }

    /**
     * Asks the playlist to play its next item; when that returns false the playlist is finished,
     * cleared and, with an ad manager, the audio focus it holds is abandoned.
     */
    public final void releaseAudioFocusIfIdle() {
        if (playlist != null && !playlist.playNext(this)) {
            playlist.finish(false);
            playlist = null;
            if (adManager != null) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.abandonAudioFocus(adManager);
            }
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Audio focus released");
            }
        }
    }

    /**
     * Source 3 is the unlock path from evaluateDisplayAction and needs the presence-play opt-in;
     * any other source always selects a playlist.
     */
    private Playlist createPlaylist(UnifiedVideoDescriptor video, int source) {
        Playlist playlist;
        if (source == 3) {
            if (hasOptedInToPresencePlay()) {
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "User has opted in - commence presence play");
                }
                playlist = contentSelectionService.selectPlaylist(video, source);
            } else {
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "User has not opted in - skipping presence play");
                }
                playlist = null;
            }
        } else {
            playlist = contentSelectionService.selectPlaylist(video, source);
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Beginning playlist for " + playlist);
            }
        }
        return playlist;
    }

    /**
     * With no action only a warning is logged. A null, empty or VIEW action becomes ACTION_VIEW
     * with the link as data; any other action copies the link's query parameters into string
     * extras. The video id is always added, and when no activity resolves, the intent is broadcast
     * instead.
     */
    private void launchDeepLinkAction(UnifiedVideoDescriptor video, DeepLinkAction action) {
        ServiceBroker broker = ServiceBroker.getInstance();
        Context context = broker.context;

        if (action == null) {
            if (LogIncoming.enabled) {
                LogIncoming.logWarning(TAG, "No action set for video " + video);
            }
        } else {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Launching close action " + action);
            }
            // A null link leaves the view intent without data.
            Uri deeplinkURI = action.link == null ? null : Uri.parse(action.link);
            Intent intent = new Intent();
            if (action.androidAction == null || action.androidAction.isEmpty() || Intent.ACTION_VIEW.equalsIgnoreCase(action.androidAction)) {
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(deeplinkURI);
            } else {
                intent.setAction(action.androidAction);
                if (deeplinkURI != null) {
                    Set<String> queryParameterNames = deeplinkURI.getQueryParameterNames();
                    for (String param : queryParameterNames) {
                        intent.putExtra(param, deeplinkURI.getQueryParameter(param));
                    }
                }
            }
            intent.putExtra("EXTRA_VIDEO_ID", video.getVideoId());
            // NO_HISTORY, NEW_TASK and CLEAR_TASK make the target start in a new task that
            // replaces the current one, needed because the start may come from a non-activity
            // context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            if (intent.resolveActivity(context.getPackageManager()) != null) {
                PushVideoNotificationService.startActivityWithAnimation(intent, R.anim.a, this.context);
            } else {
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "Deep link action " + action + " does not resolve to an activity. Sending broadcast");
                }
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Acts only on a playlist with source 1; playlists from other sources are ignored silently.
     */
    public final void launchReengagement() {
        UnifiedVideoDescriptor video;
        if (playlist != null) {
            if (playlist.source == 1) {
                video = playlist.video;
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "Launch re-engagememt " + video);
                }
                ServiceBroker broker = ServiceBroker.getInstance();
                Context context = broker.context;
                Policy policy = broker.getService(PolicyService.class).getPolicy();
                handleReengagement(video, context, policy);
            }
        } else if (LogIncoming.enabled) {
            LogIncoming.logError(TAG, "No playlist to execute re-engagement action on");
        }
    }

    /**
     * Handle a request from the user to re-engage with the product. The "re_engaged" deep link of the video
     * takes precedence over the one defined in the policy. If no usable action is defined, the player is exited.
     *
     * @param videoDescriptor
     */
    private void handleReengagement(UnifiedVideoDescriptor videoDescriptor, Context context, Policy policy) {
        // A null descriptor does nothing.
        if (videoDescriptor != null) {
            final Map<String, DeepLinkAction> customActions = videoDescriptor.getDeepLinks();
            final DeepLinkAction rawDeepLinkAction = customActions.get("re_engaged");
            // The video's own "re_engaged" link takes precedence, and the policy default applies
            // only when it is absent.
            DeepLinkAction deepLinkAction = rawDeepLinkAction != null ? rawDeepLinkAction : policy.deepLinkAction;

            if (deepLinkAction != null) {
                String appAction = deepLinkAction.androidAction;
                String appLink = deepLinkAction.link;
                // Either a non-empty link or a non-empty action is enough; the launch goes through
                // the broker's registered instance of this service rather than this object.
                if ((appLink != null && !appLink.isEmpty()) || (appAction != null && !appAction.isEmpty())) {
                    ((PushVideoNotificationService) ServiceBroker.getInstance().getService((PushVideoNotificationService.class))).launchDeepLinkAction(videoDescriptor, deepLinkAction);
                } else {
                    exitPlayer(context);
                }
            } else {
                exitPlayer(context);
            }
        }
    }

    /**
     * Starts the app's launch activity in a new task; if the package has no launch intent, nothing
     * happens.
     */
    private void exitPlayer(Context context) {
        LogIncoming.logWarning(TAG, "No close defined - exiting player");
        // Exit the app
        final Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PushVideoNotificationService.startActivityWithAnimation(intent, R.anim.a, this.context);
        }
    }

    public final void onScreenOn() {
        // Acts only when presence reads 1; any other value is logged as keyguard on.
        if (ContextCollectionService.getUserPresence() == 1) {
            long lastPresenceChangeTime = HighLevelContext.getInstance().lastUpdateTime; // doing it here so that we can calculate time spent in off state during the previous state
            long diff = System.currentTimeMillis() - lastPresenceChangeTime;
            // Debounces repeated screen-on events: a presence update 400 ms ago returns here
            // without a check.
            if (diff < 1000) {
                LogIncoming.logDebug(TAG, "SCREEN_ON event: Don't create user presence trigger, one received already less than 1s ago");
                return;
            }
            // update the last presence time
            HighLevelContext.getInstance().updateUserPresence();
            // dispatch a notification check that bypasses the minimum interval as the user unlocked the phone.
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Trigger notification timing check with minimum interval");
            }
            triggerNotificationCheck(Intent.ACTION_USER_PRESENT);
            sensationService.recordContextSample();
        } else {
            LogIncoming.logDebug(TAG, "SCREEN_ON event, but keyguard on");
        }
    }

    /**
     * Handles only level 2, type 0, whose data must be a SubscriptionResponse. The id is stored
     * under "PREFS_INCOMING" and the feed is retried; other events are ignored.
     */
    @Override
    public final void onEvent(int level, int type, Object data) {
        // Successful push registration subscription
        if (level == 2 && type == 0) {
            SubscriptionResponse response = (SubscriptionResponse)data;

            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Push registration subscription success: " + data);
            }
            final long id = response.subscriptionId;
            preferences.openPreferences("PREFS_INCOMING");
            preferences.editor.putLong("subscription_id", id);
            preferences.editor.apply();
            serviceBroker.getService(PushVideoFeedService.class).retryFeed();
        }
    }

    /*
     * Method to verify if notifications are enabled on any version of the SDK
     * @param context
     * @return
     */
    public static boolean areNotificationsEnabled(Context context) {
        // On API 26 and later this needs the app-level switch on and the "video_notifications"
        // channel present with importance above NONE. The channel is only created by onTick, so
        // until then the result is false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);

            // Check if notifications are enabled on a version higher then Oreo ( all notifications + channel on )
            if (!notificationManagerCompat.areNotificationsEnabled() || TextUtils.isEmpty("video_notifications")) {
                return false;
            }
            else {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel mChannel = notificationManager.getNotificationChannel("video_notifications");
                if (mChannel == null) {
                    return false;
                }
                int importance = mChannel.getImportance();
                if (importance == NotificationManager.IMPORTANCE_NONE) {
                    return false;
                }
            }
            return true;
        }

        // Before Oreo only the app-wide setting applies
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        return manager.areNotificationsEnabled();
    }
}
