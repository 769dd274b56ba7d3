/*
 * Android activity that plays one video, taken from the intent extras, in a CustomVideoView and
 * reports how far it was watched. onCreate pulls services from the ServiceBroker, stores a context
 * snapshot for new videos, and builds the full-screen layout, the fade overlay and the optional
 * bottom bar. It also registers the dispatcher for events 10007 and 10008. The view's completion,
 * the back key and a button all lead to startPlayback, which reports progress and the RL reward,
 * starts the playlist and calls closePlayer; that either schedules event 10008, whose handler
 * finishes, or finishes at once. finishActivity sets finishing, which onPause reads to skip
 * recording an abort, and onPause always broadcasts VIDEO_COMPLETE with the watched percentage.
 */
package com.sytatec.au.uiframework;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.valnoren.push_video_sdk.R;

import com.sytatec.au.foundation.AndroidEventDispatcher;
import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.context.MostCommonCtx;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.PlaylistEventsRecord;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.Playlist;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;
import com.sytatec.au.sdk.prefetch.VideoMetaData;

import java.util.Locale;
import java.util.Map;

/**
 * Full-screen player for the single video in the intent extras. Videos that show an endcard get a
 * bottom bar and a delayed dismiss.
 */
public class BottomBarVideoPlayer extends VideoPlayerBase implements View.OnClickListener,
        Animation.AnimationListener, EventListener {

    private static final String TAG = BottomBarVideoPlayer.class.getSimpleName();

    private CustomVideoView videoView;
    private PVNMpBottomBar bottomBar;

    private LinearLayout controlsLayout;
    private ImageView fadeImage;
    private Animation fadeAnimation;

    /**
     * Built in onCreate from the overlay delay and read for the bottom bar's timings.
     */
    private MPOverlayConfig overlayConfig;
    private UnifiedVideoDescriptor video;
    /**
     * Playback source read from the intent; a non-zero value is reported as inPvnSdk on the
     * opening report, and the value is handed to the view and to startPlaylist.
     */
    private int videoKey;
    /**
     * Cleared in onCreate when the saved last_video_id matches, so a recreated activity does not
     * repeat the context insert, the opening report or the RL reward.
     */
    private boolean isNewVideo = true;
    /**
     * Set by finishActivity; while true, onPause skips recording an abort.
     */
    private boolean finishing = false;

    private ServiceBroker serviceBroker;
    private PolicyService policyService;
    private PushVideoNotificationService notificationService;

    private PlaylistEventsRecord analyticsRecord;

    private PushVideoPreferences rlPreferences;

    private PushVideoPreferences strategyPreferences;

    /**
     * Registered for 10007 and 10008 in onCreate and removed in onDestroy; constructed with this
     * activity.
     */
    private final AndroidEventDispatcher dispatcher = new AndroidEventDispatcher(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serviceBroker = ServiceBroker.getOrCreate(this.getApplicationContext());
        rlPreferences = serviceBroker.getService(PushVideoPreferences.class);
        policyService = serviceBroker.getService(PolicyService.class);
        notificationService = serviceBroker.getService(PushVideoNotificationService.class);
        // Without a playlist, analyticsRecord stays null and every later analytics step that
        // checks it is skipped.
        Playlist playlist = notificationService.playlist;
        if (playlist != null) {
            analyticsRecord = playlist.eventsRecord;
        }
        // Same service as rlPreferences; this reference is read for CONTENT_PRESENTATION_STRATEGY.
        strategyPreferences = serviceBroker.getService(PushVideoPreferences.class);
        // 10007: hide the system UI, 10008: stop media playback
        serviceBroker.getEventManager().addListener(
                dispatcher,
                10007);
        serviceBroker.getEventManager().addListener(
                dispatcher,
                10008);

        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Loading video player");
        }

        String lastVideoId = null;
        if (savedInstanceState != null) {
            lastVideoId = savedInstanceState.getString("last_video_id");
        }

        // A missing video is reported as error 2021 and finishes the activity, but onCreate still
        // reads videoKey and then returns before any layout is set.
        video = VideoEntity.fromBundle(getIntent().getExtras());
        if (video == null) {
            serviceBroker.getService(SensationService.class)
                    .reportUnrecoverableError(2021,
                            this.getClass().getName(),
                            savedInstanceState != null ? savedInstanceState.toString() : null);
            finishActivity();
        }
        videoKey = VideoEntity.getPlaybackSource(getIntent());
        if (video == null) {
            if (LogIncoming.enabled) {
                LogIncoming.logWarning(TAG, "Video player started but no video was present in the extras");
            }
            return;
        } else {
            VideoMetaData metaData = VideoMetaData.retrieve(video);
            // Overlay delay in milliseconds, half a second before the end: a 30-second video gives
            // 29500. Without metadata the delay is 5000.
            long overlayDelay = (metaData != null ? metaData.durationSeconds * 1000 - 500 : 5000L);
            overlayConfig = new MPOverlayConfig(overlayDelay);

            // A null lastVideoId never matches, so a first launch always counts as a new video.
            if (video.getVideoId().equals(lastVideoId)) {
                isNewVideo = false;
            }
            if (isNewVideo) {
                MostCommonCtx mostCommonCtx = new MostCommonCtx();
                int videoNCMID = MostCommonCtx.defaultValue;
                Map<String, Integer> snapshot = ContextCollectionService.getContextSnapshot();
                DataService dataService = mostCommonCtx.dataService;

                // Store the context snapshot, leaving out the boredom, gen, charging and primetime entries.
                ContentValues values = new ContentValues();
                // Matching is by substring, so any key containing one of these texts is dropped.
                for (String key : snapshot.keySet()) {
                    if (!key.contains("boredom") && !key.contains("gen") && !key.contains("charging")
                            && !key.contains("primetime")) {
                        values.put(key, snapshot.get(key));
                    }
                }
                // The content fields are fixed here: the default event type, and -1 for both
                // categories.
                values.put("content_event_type", videoNCMID);
                values.put("content_category", -1);
                values.put("content_sub_category", -1);
                // insertOrThrow raises on failure, which is only logged; endTransaction then runs
                // without setTransactionSuccessful, so SQLite rolls the insert back and onCreate
                // carries on.
                DataService.beginTransactionCompat(dataService.database);
                try {
                    dataService.database.insertOrThrow("context", null, values);
                    dataService.database.setTransactionSuccessful();
                } catch (Exception e) {
                    dataService.logError("insertContextState", e);
                } finally {
                    dataService.database.endTransaction();
                }

                // Progress 0 marks the start of playback; inPvnSdk is true only for a non-zero
                // playback source.
                reportProgress(0, videoKey != 0);

                // Record RL reward according to strategy
                int contentPresentationStrategy = strategyPreferences.getInt("CONTENT_PRESENTATION_STRATEGY", 0);
                // Strategies 1 and 2 earn the reward later, in onPause or startPlayback, once 80
                // percent is watched; every other strategy earns it on opening.
                if ((contentPresentationStrategy != 1) && (contentPresentationStrategy != 2)) {
                    LogIncoming.logInfo(TAG, "User started PVN video: Set RL Reward to 1");
                    rlPreferences.setPrevNotificationOpened(1);
                }
            }
        }

        // Full screen view without a title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.a);

        // Videos that show an endcard keep the system UI visible.
        if (!video.isShowEndcard()) {
            hideSystemUi();
        }

        bottomBar = findViewById(R.id.a);
        videoView = findViewById(R.id.e);

        // Prepare the controls.
        final View dismissButton = findViewById(R.id.h);
        dismissButton.setOnClickListener(this);

        final View nextButton = findViewById(R.id.b);
        nextButton.setOnClickListener(this);

        fadeImage = findViewById(R.id.d);
        final Button openLinkButton = findViewById(R.id.f);
        openLinkButton.setOnClickListener(this);

        controlsLayout = findViewById(R.id.g);

        if (isOverlayEnabled()) {
            controlsLayout.setVisibility(View.VISIBLE);
            policyService.getBrandingLogo();
        } else {
            controlsLayout.setVisibility(View.GONE);
            fadeImage.setVisibility(View.GONE);
        }

        if (isOverlayEnabled()) {
            // Goes from fully opaque to transparent over 2000 ms after a 5000 ms wait; one
            // Animation instance drives both views, and onAnimationEnd hides them.
            fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            fadeAnimation.setInterpolator(new AccelerateInterpolator());
            fadeAnimation.setStartOffset(5000);
            fadeAnimation.setDuration(2000);
            fadeAnimation.setAnimationListener(this);
            fadeImage.setAnimation(fadeAnimation);
            controlsLayout.setAnimation(fadeAnimation);
        }

        // Bottom bar for videos that show an endcard and have an endcard action url
        if (video.isShowEndcard() && !TextUtils.isEmpty(video.getEndcardActionUrl())) {
            // The overlay config's contentId serves as the fade-in delay and retryIntervalMs as
            // its duration; contentId is also the skip button's delay.
            long delay = overlayConfig.contentId;
            long duration = overlayConfig.retryIntervalMs;
            bottomBar.videoDescriptor = video;
            PVNMpBottomBar.initLayout();
            String endcardActionUrl = bottomBar.videoDescriptor.getEndcardActionUrl();
            bottomBar.actionButton = (Button) bottomBar.findViewById(R.id.b);
            bottomBar.actionButton.setText(endcardActionUrl);
            UIUtils.fadeInViews(duration, delay, bottomBar.actionButton, bottomBar);

            int skipDelay = (int) overlayConfig.contentId;
            // autoDismiss decides whether the skip view fades in, over 500 ms after skipDelay.
            boolean showSkip = overlayConfig.autoDismiss;
            PVNMpBottomBar.showNotNowButton();
            if (showSkip) {
                if (LogIncoming.enabled) {
                    LogIncoming.logDebug(PVNMpBottomBar.TAG, "showSkipButton");
                }
                UIUtils.fadeInView(500L, skipDelay, bottomBar.findViewById(R.id.c));
            }
        }
        // The bar is hidden whenever the endcard action url is empty, whatever showEndcard says.
        if (TextUtils.isEmpty(video.getEndcardActionUrl())) {
            bottomBar.setVisibility(View.GONE);
        }
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Playing video " + video);
        }

        // analyticsRecord may be null; the view checks it before each analytics call.
        videoView.setPlayPauseListener(analyticsRecord);
        videoView.setVideoActivity(this);
        videoView.video = video;
        videoView.videoId = videoKey;
        // The descriptor's getId() serves as the media URI; with a null id no URI is set before
        // start.
        if (videoView.video.getId() != null) {
            videoView.setVideoURI(Uri.parse(videoView.video.getId()));
        }

        // The system media controls appear only for strategy 0 and only when the resource flag
        // allows them.
        if (strategyPreferences.getInt("CONTENT_PRESENTATION_STRATEGY", 0) == 0 && getResources().getBoolean(R.bool.b)) {
            MediaController mc = new MediaController(this);
            videoView.setMediaController(mc);
        }

        videoView.requestFocus();
        videoView.start();
    }

    @Override
    protected void onDestroy() {
        // Reports completion with the descriptor's timestamp, cast to int, as the position.
        if (analyticsRecord != null && video != null) {
            analyticsRecord.onVideoPlaybackCompleted(video, PlaylistEventsRecord.VIDEO_PLAYBACK_COMPLETION_ACTION.COMPLETE, (int) video.getTimestamp());
        }
        ServiceBroker.getInstance().getEventManager().removeListener(dispatcher);
        super.onDestroy();
    }

    /**
     * Integer percentage of the duration covered by totalWatchTime, capped at 100: 45 over 60
     * gives 75. A zero duration counts as 100, and -1 means there is no view or no analytics
     * record.
     */
    private int getPercentWatched() {
        if (videoView != null && analyticsRecord != null) {
            int duration = video.getDurationSeconds();
            return Math.min(duration == 0 ? 100 : (analyticsRecord.totalWatchTime * 100) / duration, 100);
        } else {
            return -1;
        }
    }

    @Override
    protected void onPause() {
        videoView.getCurrentPosition();
        // An activity finishing through finishActivity skips this. For non-zero strategies, a move
        // to the background is recorded as USER_ABORTED with its progress, and 80 percent or more
        // still earns the reward.
        if (!finishing) {
            if (strategyPreferences.getInt("CONTENT_PRESENTATION_STRATEGY", 0) != 0) {
                // Record RL reward when the activity goes to the background without finishing.
                if (videoView != null && analyticsRecord != null) {
                    videoView.recordPlayback(PlaylistEventsRecord.VIDEO_PLAYBACK_COMPLETION_ACTION.USER_ABORTED, videoView.getCurrentPosition());
                    int percent = getPercentWatched();
                    reportProgress(percent, false);
                    if (percent >= 80) {
                        if (LogIncoming.enabled) {
                            LogIncoming.logInfo(TAG, String.format(Locale.US, "User aborted after %d%%: Set RL Reward to 1", percent));
                        }
                        rlPreferences.setPrevNotificationOpened(1);
                    }
                }
            }
            finishing = false;
        }
        // Broadcast even when finishing; percent is -1 when no analytics record exists.
        int percent = getPercentWatched();

        // Broadcast active status
        Bundle bundle = VideoEntity.toBundle(video);
        Intent i = new Intent("VIDEO_COMPLETE");
        i.putExtras(bundle);
        i.putExtra("PERCENTAGE_WATCHED", percent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Video player activity restart called.");
        }

        // Hides the system UI again five seconds after returning, through the 10007 handler, then
        // resumes the video.
        serviceBroker.getEventManager().scheduleEvent(5000L,
                10007, 0, null);
        videoView.start();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Read back in onCreate to tell a recreation of the same video from a new one.
        outState.putString("last_video_id", video.getVideoId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any configuration change forces landscape.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    }

    private void reportProgress(int progress, boolean inPvnSdk) {
        notificationService.recordPlaybackResult(video, progress, inPvnSdk);
    }

    /**
     * Final step of playback: for example, totalWatchTime 50 over a duration of 60 gives 83
     * percent, which is reported and earns the RL reward. The playlist is then started with
     * videoKey and the player closes.
     */
    @Override
    final void startPlayback() {
        // Only record progress and RL reward if analyticsRecord is initialized.
        if (analyticsRecord != null) {
            int duration = video.getDurationSeconds();
            int percent = duration == 0 ? 100 : (analyticsRecord.totalWatchTime * 100) / duration;
            percent = Math.min(percent, 100);
            reportProgress(percent, false);

            // Record RL reward
            if (percent >= 80) {
                LogIncoming.logInfo(TAG, "User finished video: Set RL Reward to 1");
                rlPreferences.setPrevNotificationOpened(1);
            }
        }

        notificationService.startPlaylist(null, videoKey);
        closePlayer();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back records the abort at the current position before startPlayback reports progress;
        // the key is still passed to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (videoView != null) {
                videoView.recordPlayback(PlaylistEventsRecord.VIDEO_PLAYBACK_COMPLETION_ACTION.USER_ABORTED, videoView.getCurrentPosition());
                startPlayback();
            } else {
                closePlayer();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onEvent(int eventType, int id, Object param) {
        switch (eventType) {
            case 10007: // hide the system UI
                // Videos that show an endcard keep the system UI, as in onCreate.
                if (!video.isShowEndcard()) {
                    hideSystemUi();
                }
                break;
            case 10008: // stop media playback
                finishActivity();
                break;
            default:
                break;
        }
    }

    private void closePlayer() {
        // Videos that show an endcard close after the policy's dismiss delay; other videos close at
        // once.
        if (video.isShowEndcard()) {
            stopPlayback();
        } else {
            finishActivity();
        }
    }

    /**
     * Also called by the view's onCompletion for videos that show an endcard.
     */
    @Override
    final void stopPlayback() {
        // For example, endcardDuration of 3 schedules event 10008 after 3000 ms, and that event
        // calls finishActivity.
        long dismissTimeout = policyService.getPolicy().endcardDuration * 1000L;

        //Schedule finish
        this.serviceBroker.getEventManager().scheduleEvent(dismissTimeout,
                10008, 0, null);
    }

    private void finishActivity() {
        // Strategy 0 closes only this activity; other strategies call finishAffinity, which closes
        // this activity and those below it in the task with the same affinity.
        if (notificationService.preferences.getInt("CONTENT_PRESENTATION_STRATEGY", 0) == 0) {
            finish();
        } else {
            finishAffinity();
        }
        finishing = true;
    }

    private void hideSystemUi() {
        // The flags used need API 16; older devices keep the system UI.
        if (Build.VERSION.SDK_INT >= 16) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int state) {
                    // Whenever the status bar becomes visible again, event 10007 hides it five
                    // seconds later through onEvent.
                    if ((state & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        serviceBroker.getEventManager().scheduleEvent(5000L,
                                10007, 0, null);
                    }
                }
            });
        }
    }

    private void openLink() {
        UnifiedVideoDescriptor video = this.video;
        Context context = this.getApplicationContext();
        String URL = video.getEndcardActionUrl();
        if (URL != null && !URL.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL));
            // NEW_TASK is needed because the start uses the application context; the player itself
            // stays open.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }

        // Logged as LINK_CLICKED at the current position, and the completion builder is cleared as
        // in the view's recordPlayback.
        if (this.analyticsRecord != null) {
            this.analyticsRecord.onVideoPlaybackCompleted(this.video, PlaylistEventsRecord.VIDEO_PLAYBACK_COMPLETION_ACTION.LINK_CLICKED, videoView.getCurrentPosition());
            this.analyticsRecord.clearCompletionBuilder(this.video);
        }
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The openLinkButton runs startPlayback and the nextButton opens the link. The
        // dismissButton opens the link only for videos that show an endcard.
        if (i == R.id.f) {
            startPlayback();

        } else if (i == R.id.b) {
            openLink();

        } else if (i == R.id.h && video.isShowEndcard()) {
            openLink();

        }
    }

    /**
     * Resource flag that turns the controls overlay and its fade on or off.
     */
    private boolean isOverlayEnabled() {
        return getResources().getBoolean(R.bool.a);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // After the fade, visible controls and the fade image are hidden; otherwise the controls
        // are shown again when the overlay is enabled.
        if (controlsLayout.getVisibility() == View.VISIBLE) {
            fadeImage.setVisibility(View.GONE);
            controlsLayout.setVisibility(View.GONE);
        } else {
            if (isOverlayEnabled()) {
                controlsLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
