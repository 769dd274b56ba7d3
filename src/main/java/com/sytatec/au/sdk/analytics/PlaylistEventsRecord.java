/*
 * Records analytics for the videos and ads shown in one playlist. startRecording creates a
 * SensationBuilder for either a video play or an ad play. onPlay, onPause and
 * onVideoPlaybackCompleted append cue, start, end and watched-ratio entries to that builder, and
 * finishSensation, abortPlayback, flushSensation and clearCompletionBuilder pass it to
 * SensationService. The shared state is currentBuilder, currentVideo, the open-segment flag and a
 * cached duration. The on* handlers ignore calls while currentBuilder is null, so recording must
 * start first. Positions arrive in milliseconds and are stored as whole seconds.
 */
package com.sytatec.au.sdk.analytics;

import co.valnoren.pvnsdk.Sourse;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.advertising.PushVideoAdManager;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.Playlist;
import com.sytatec.au.sdk.notification.TimingAlgorithmFactory;
import com.sytatec.au.sdk.prefetch.VideoMetaData;
import com.sytatec.pvnsdkimpl.VideoDescriptor;

import java.util.List;

/**
 * Captures play list events
 */
public class PlaylistEventsRecord {

    public enum VIDEO_PLAYBACK_COMPLETION_ACTION {
        COMPLETE,
        USER_ABORTED,
        ASSOCIATED_CONTENT_RECORD,
        LINK_CLICKED,
        PLAYBACK_FAILED,
        USER_NOT_NOW
    }

    public static final String LOG_TAG = PlaylistEventsRecord.class.getSimpleName();

    /**
     * This is null until startRecording and again after clearCompletionBuilder. Its eventCode
     * decides which branch finishSensation takes.
     */
    public SensationBuilder currentBuilder;
    /**
     * Holds the sum in whole seconds of every recorded segment, across videos, and is never reset
     * here.
     */
    public int totalWatchTime;

    /**
     * These two fields are the cache used by getVideoDuration; the duration is valid only for
     * cachedVideo.
     */
    private int cachedDuration;
    private UnifiedVideoDescriptor cachedVideo;
    /**
     * Set by onPlay and cleared once a segment's watch time is recorded. Only
     * onVideoPlaybackCompleted checks it, while onPause records whenever a start exists.
     */
    private boolean watchSegmentOpen;
    /**
     * This is the start offset given for a video; the ad path leaves it unchanged.
     */
    public int startPosition;
    public UnifiedVideoDescriptor currentVideo;

    public SensationService sensationService;

    public PlaylistEventsRecord() {
        if (Sourse.isSdkSupported()) {
            // The service is fetched only when the SDK is supported; otherwise the field stays
            // null.
            sensationService = ServiceBroker.getInstance().getService(SensationService.class);
        }
    }

    private Playlist playlist;

    public final void startRecording(VideoDescriptor video, int start, Playlist currentPlaylist, String adName) {
        // A non-null video takes the video-play path, and null means an ad is starting. The
        // descriptor must be a UnifiedVideoDescriptor for the casts here and in the on* handlers.
        if (video != null) {
            sensationService.beginVideoPlay((UnifiedVideoDescriptor) video, start);
            // The same new builder is stored as currentBuilder and handed to the service, so later
            // entries land on the started sensation.
            SensationService.beginSensation39Playback(currentBuilder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT));
            startPosition = start;
        } else {
            SensationService sensationService = this.sensationService;
            // This first builder carries the network and reason and is recorded at once under
            // "adpush". A second, empty ad builder becomes currentBuilder so finishSensation later
            // takes the ad branch.
            SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_ADPLAY_EVENT);
            builder.put(SensationBuilder.AD_PLAY.AD_NETWORK, adName);
            builder.put(SensationBuilder.AD_PLAY.REASON, TimingAlgorithmFactory.getReasonCode());
            String detail = TimingAlgorithmFactory.getRuleBasedName();
            // REASON_DETAIL is added only when a rule-based name exists.
            if (detail != null) builder.put(SensationBuilder.AD_PLAY.REASON_DETAIL, detail);
            sensationService.recordBuilderWithIdentifier(builder, "adpush");
            currentBuilder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_ADPLAY_EVENT);
            currentBuilder.setTimestamp(SensationBuilder.AD_PLAY.TIMESTAMP);
        }
        this.playlist = currentPlaylist;
    }

    /**
     * Finishes the current video or ad play sensation with the given completion code.
     *
     * @param code result code
     */
    public final void finishSensation(PushVideoAdManager.AdCompletionCode code) {

        // Video-play builders go to endSensation39Preroll, and ad builders are completed and then
        // passed to skipAdPlay. A null or other builder is only logged, and in every case
        // currentBuilder is kept.
        if (currentBuilder != null && currentBuilder.eventCode == SensationBuilder.SensationTypes.ISDK_VIDEO_PLAY_EVENT.mSensationCode) {
            SensationService.endSensation39Preroll(currentBuilder, code);
        } else if (currentBuilder != null && currentBuilder.eventCode == SensationBuilder.SensationTypes.ISDK_VIDEO_ADPLAY_EVENT.mSensationCode) {
            sensationService.completeSensation50(currentBuilder, code);
            sensationService.skipAdPlay(currentBuilder);
        } else {
            LogIncoming.logDebug(LOG_TAG, "Unexpected call to finish sensation");
        }
    }

    /**
     * Records the current playback as aborted by the user and flushes it.
     */
    public final void abortPlayback() {
        // The USER_ABORTED completion runs before flushSensation, so both receive the same
        // currentVideo before it is cleared.
        sensationService.completeSensation392(currentVideo, currentBuilder, VIDEO_PLAYBACK_COMPLETION_ACTION.USER_ABORTED);
        flushSensation();
    }

    /**
     * Completes the current video play sensation and clears the current video.
     */
    public final void flushSensation() {
        if (currentBuilder != null) {
            sensationService.completeVideoPlay(currentVideo, currentBuilder);
        }
        // currentVideo is cleared even when there is no builder; currentBuilder itself is kept.
        currentVideo = null;
    }

    public final void onPlay(VideoDescriptor descriptor, int currentPosition) {
        if (Sourse.isSdkSupported()) {
            if (currentBuilder == null) {
                if (LogIncoming.enabled)
                    LogIncoming.logWarning(LOG_TAG, "onPlay() called without corresponding onStart(). Ignoring " + descriptor.getTitle());
                return;
            }
            if (LogIncoming.enabled)
                LogIncoming.logDebug(LOG_TAG, "onPlay() for " + descriptor.getTitle() + " at " + currentPosition);
            currentVideo = (UnifiedVideoDescriptor) descriptor;
            currentBuilder.addToList(SensationBuilder.VIDEO_PLAY.WATCH_CUE, 0.001);
            // Integer division truncates to seconds, so 12345 ms is stored as 12.
            currentBuilder.addToList(SensationBuilder.VIDEO_PLAY.WATCH_START, currentPosition / 1000);
            // Marks the segment as open so onVideoPlaybackCompleted will count it.
            watchSegmentOpen = true;
            if (LogIncoming.enabled)
                LogIncoming.logInfo(LOG_TAG, "Recording play at " + currentPosition + " for " + descriptor.getTitle());
        }
    }

    public final void onPause(VideoDescriptor descriptor, int currentPosition) {
        if (Sourse.isSdkSupported()) {
            if (currentBuilder == null) {
                if (LogIncoming.enabled)
                    LogIncoming.logWarning(LOG_TAG, "onPause() called without corresponding onStart(). Ignoring " + descriptor.getTitle());
                return;
            }

            currentVideo = (UnifiedVideoDescriptor) descriptor;
            if (LogIncoming.enabled)
                LogIncoming.logDebug(LOG_TAG, "onPause() for " + descriptor.getTitle() + " at " + currentPosition);
            if (LogIncoming.enabled)
                LogIncoming.logInfo(LOG_TAG, "Recording pause at " + currentPosition + " for " + descriptor.getTitle());
            final int videoDuration = getVideoDuration(currentVideo);
            // The entries are the int seconds appended by onPlay.
            final List<Integer> watchStartTimesList = (List<Integer>) currentBuilder.data.get(SensationBuilder.VIDEO_PLAY.WATCH_START.apiKey);
            if (watchStartTimesList != null && !watchStartTimesList.isEmpty()) {
                // The segment is measured from the most recent WATCH_START entry.
                recordWatchTime(currentPosition, videoDuration, lastWatchStart(watchStartTimesList));
                watchSegmentOpen = false;
            } else {
                if (LogIncoming.enabled)
                    LogIncoming.logWarning(LOG_TAG, "No watch start data recorded.");
            }
            // WATCH_END is appended even when no start was found, and only after watch time is
            // computed.
            setWatchEnd(currentPosition);
        }
    }

    private void recordWatchTime(final int currentPosition, final int videoDuration, Integer lastWatchStartTime) {
        // For example, a position of 25400 ms with a last start of 10 gives 25 - 10 = 15 seconds.
        int localWatchTime = (currentPosition / 1000) - lastWatchStartTime;

        if (localWatchTime < 0) {
            // A negative value is only logged; it is still added to the total and to the ratio.
            LogIncoming.logError(LOG_TAG, "Negative time watched " + localWatchTime);
        }

        //Use watch time to update totalWatchTime
        totalWatchTime += localWatchTime;

        //Use local watch time and duration to update WATCH_DATA
        if (videoDuration > 0) {
            // For example, 15 seconds of a 60-second video gives a ratio of 0.25.
            final double ratio = PlaylistEventsRecord.computeWatchedRatio(localWatchTime, videoDuration);
            setWatchData(ratio);
        } else {
            LogIncoming.logWarning(LOG_TAG, "Video duration unknown, watch data not recorded.");
        }
    }

    private static Integer lastWatchStart(List<Integer> watchStartTimesList) {
        // This requires a non-empty list; both callers check for that first.
        return watchStartTimesList.get(watchStartTimesList.size() - 1);
    }


    /**
     * Unlike onPause, WATCH_END is appended before watch time is computed. The sensation is
     * completed with the given action, but the builder stays set.
     */
    public final void onVideoPlaybackCompleted(VideoDescriptor descriptor, VIDEO_PLAYBACK_COMPLETION_ACTION action, int currentPosition) {
        if (Sourse.isSdkSupported()) {
            if (currentBuilder == null) {
                if (LogIncoming.enabled)
                    LogIncoming.logWarning(LOG_TAG, "onVideoPlaybackCompleted() called without corresponding onStart(). Ignoring " + descriptor.getTitle());
                return;
            }

            if (LogIncoming.enabled)
                LogIncoming.logDebug(LOG_TAG, "onVideoPlaybackCompleted() called for " + descriptor.getTitle() + " with action " + action + " at " + currentPosition);
            currentVideo = (UnifiedVideoDescriptor) descriptor;
            setWatchEnd(currentPosition);

            final int videoDuration = getVideoDuration(currentVideo);
            final List<Integer> watchStartTimesList = (List<Integer>) currentBuilder.data.get(SensationBuilder.VIDEO_PLAY.WATCH_START.apiKey);
            // Unlike onPause, watch time here is recorded only for a segment that onPlay opened
            // and nothing has closed yet.
            if (watchSegmentOpen && watchStartTimesList != null && !watchStartTimesList.isEmpty()) {
                recordWatchTime(currentPosition, videoDuration, lastWatchStart(watchStartTimesList));
                watchSegmentOpen = false;
            } else {
                if (LogIncoming.enabled)
                    LogIncoming.logWarning(LOG_TAG, "No watch start data recorded.");
            }
            // The sensation is completed even when no watch time was recorded.
            sensationService.completeSensation392(currentVideo, currentBuilder, action);
        }
    }

    /**
     * Completes with the passed video rather than currentVideo. It always drops the builder, so
     * later onPlay, onPause and completion calls are ignored until startRecording.
     */
    public final void clearCompletionBuilder(UnifiedVideoDescriptor video) {
        if (currentBuilder != null) {
            sensationService.completeVideoPlay(video, currentBuilder);
            if (LogIncoming.enabled)
                LogIncoming.logInfo(LOG_TAG, "Clearing completion builder");
        }
        currentBuilder = null;
    }

    private void setWatchEnd(int currentPosition) {
        currentBuilder.addToList(SensationBuilder.VIDEO_PLAY.WATCH_END, currentPosition / 1000);
    }

    private void setWatchData(double ratio) {
        currentBuilder.addToList(SensationBuilder.VIDEO_PLAY.WATCH_DATA, ratio);
    }

    /**
     * @return the cached video duration, looked up from the video's metadata while not yet positive
     * or when the video changes
     */
    private int getVideoDuration(UnifiedVideoDescriptor video) {
        // A missing or non-positive duration is looked up again on every call. Once positive it is
        // cached until a different video is passed.
        if (cachedDuration <= 0 || video != cachedVideo) {
            cachedVideo = video;
            cachedDuration = 0;
            final VideoMetaData meta = VideoMetaData.retrieve(video);
            if (meta != null) {
                cachedDuration = meta.durationSeconds;
            }
        }
        return cachedDuration;
    }

    /**
     * Returns the watched amount rounded to three decimals
     */
    private static double computeWatchedRatio(int localWatchTime, int videoDuration) {
        // Scaling by 1000, rounding, then dividing gives three decimals: 1/3 becomes 333.33,
        // rounds to 333 and returns 0.333.
        return Math.round(localWatchTime / (double) videoDuration * 1000.0) / 1000.0;
    }
}
