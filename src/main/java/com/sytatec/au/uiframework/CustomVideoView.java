/*
 * VideoView that reports its playback lifecycle to a PlaylistEventsRecord: start opens or reuses a
 * sensation builder, and pause reports the position. Completion reports COMPLETE and hands control
 * to the owning activity's startPlayback or stopPlayback. While attached, the view polls itself
 * every 250 ms through event 1000 on the EventManager, turning seeks into pause and play reports.
 * The player activity sets video, videoId, the analytics record and itself before calling start.
 */
package com.sytatec.au.uiframework;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import co.valnoren.pvnsdk.Sourse;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.PlaylistEventsRecord;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;

public class CustomVideoView extends VideoView implements MediaPlayer.OnCompletionListener,
        View.OnAttachStateChangeListener, EventListener {
    private static final String TAG = CustomVideoView.class.getSimpleName();

    /**
     * Set directly by the player activity before start; videoId is the playback source, used as
     * the analytics start position.
     */
    UnifiedVideoDescriptor video;
    int videoId;

    private PlaylistEventsRecord analytics;
    private VideoPlayerBase activity;
    private EventManager eventManager;

    /**
     * seekTo sets seeked and each poll clears it; wasSeeking remembers whether a pause was
     * reported for a seek.
     */
    private boolean wasSeeking = false;
    private boolean seeked = false;
    /**
     * Guards against a second onCompletion repeating the reports.
     */
    private boolean completed = false;


    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without a broker no listeners are registered, so this view does no polling and no
        // completion handling.
        if (ServiceBroker.getInstance() != null) {
            setOnCompletionListener(this);
            addOnAttachStateChangeListener(this);
            eventManager = ServiceBroker.getInstance().getEventManager();
        }
    }

    public void setPlayPauseListener(PlaylistEventsRecord analytics) {
        this.analytics = analytics;
    }

    /**
     * Used by the activity for aborts; does nothing without an analytics record.
     */
    public final void recordPlayback(PlaylistEventsRecord.VIDEO_PLAYBACK_COMPLETION_ACTION action, int currentPosition) {
        if (analytics != null) {
            analytics.onVideoPlaybackCompleted(video, action, currentPosition);
            analytics.clearCompletionBuilder(video);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (analytics != null) {
            int millis = this.getCurrentPosition();
            analytics.onPause(video, millis);
        }
    }

    @Override
    public void start() {
        super.start();
        // Analytics run only when isPlaying() is still false right after super.start(), and onPlay
        // at position 0 is reported even when the SDK check fails.
        if (analytics != null && !isPlaying()) {
            if (Sourse.isSdkSupported()) {
                if (LogIncoming.enabled) {
                    LogIncoming.logDebug(PlaylistEventsRecord.LOG_TAG, "onStart() for " + video.getTitle());
                }
                if (analytics.currentBuilder != null && LogIncoming.enabled) {
                    LogIncoming.logWarning(PlaylistEventsRecord.LOG_TAG,
                            "onStart() called when another playback lifecycle is incomplete. Ignoring previous video: "
                            + video.getTitle());
                }
                analytics.currentVideo = video;
                analytics.startPosition = videoId;
                // An existing builder is reused with only the warning above, so beginVideoPlay and
                // a new builder happen only when none exists.
                if (analytics.currentBuilder == null) {
                    analytics.sensationService.beginVideoPlay(video, videoId);
                    if (LogIncoming.enabled) {
                        LogIncoming.logInfo(PlaylistEventsRecord.LOG_TAG, "Creating completion builder");
                    }
                    analytics.currentBuilder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT);
                }
                SensationService.beginSensation39Playback(analytics.currentBuilder);
            }
            analytics.onPlay(video, 0);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (!completed) {
            completed = true;
            if (analytics != null) {
                // The position reported is the descriptor's timestamp cast to int, not the player
                // position.
                analytics.onVideoPlaybackCompleted(video, PlaylistEventsRecord.VIDEO_PLAYBACK_COMPLETION_ACTION.COMPLETE, (int) video.getTimestamp());
                // A video that shows an endcard keeps its completion builder and schedules a
                // delayed stop. startPlayback still follows whenever an activity is set.
                if (video.isShowEndcard()) {
                    activity.stopPlayback();
                } else {
                    analytics.clearCompletionBuilder(video);
                }
            }
            if (activity != null) {
                activity.startPlayback();
            }
        } else {
            if (LogIncoming.enabled) {
                LogIncoming.logWarning(TAG, "Double call to onCompletion");
            }
        }
    }

    @Override
    public void seekTo(int i) {
        super.seekTo(i);
        // Only sets a flag; the next poll turns it into a pause report.
        seeked = true;
    }

    public void setVideoActivity(VideoPlayerBase activity) {
        this.activity = activity;
    }

    @Override
    public final void onEvent(int eventType, int id, Object param) {
        switch (eventType) {
            case 1000: // periodic UI update
                if (this.analytics != null) {
                    // Trace: after seekTo, one poll reports pause and sets wasSeeking, and a later
                    // poll with no new seek reports play. A seek before every poll keeps playback
                    // reported as paused.
                    if (!wasSeeking && seeked) {
                        // Pause while a seek is in progress.
                        analytics.onPause(video, getCurrentPosition());
                        wasSeeking = true;
                    } else if (wasSeeking && !seeked) {
                        // Resume once seeking has stopped.
                        analytics.onPlay(video, getCurrentPosition());
                        wasSeeking = false;
                    }
                    seeked = false;
                }
                // Reschedules itself every 250 ms for as long as this view stays registered.
                eventManager.scheduleEvent(250L, 1000, 0, null);
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewAttachedToWindow(View view) {
        eventManager.addListener(this, 1000);
        // Registering and scheduling one event starts the self-repeating poll.
        eventManager.scheduleEvent(250L, 1000, 0, null);
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        // Unregisters, so rescheduled poll events no longer reach this view.
        eventManager.removeListener(this);
    }

}
