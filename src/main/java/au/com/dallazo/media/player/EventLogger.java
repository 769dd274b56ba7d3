package au.com.dallazo.media.player;

import android.util.Log;

import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.model.media.MediaItem;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.LoadEventInfo;
import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import java.io.IOException;
import java.util.Map;

/**
 * Listens to one item's player and media source. State changes are logged; playback and load
 * errors are reported to analytics as "ovo_error" events with the item and its recommendation
 * context.
 */
public class EventLogger implements Player.Listener, MediaSourceEventListener {
    private static final String TAG = "EventLogger";

    private final MediaItem mediaItem;
    private final Map<String, Object> recommendationContext;

    public EventLogger(MediaItem mediaItem, Map<String, Object> recommendationContext) {
        this.mediaItem = mediaItem;
        this.recommendationContext = recommendationContext;
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        Log.d(TAG, "Playback state " + playbackState + " for " + mediaItem);
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        logError("player", "Playback failed: " + error.getErrorCodeName(), error);
    }

    @Override
    public void onLoadError(int windowIndex, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo,
                            MediaLoadData mediaLoadData, IOException error, boolean wasCanceled) {
        logError("media_source", "Load failed: " + loadEventInfo.uri, error);
    }

    private void logError(String errorKey, String message, Throwable error) {
        new AnalyticsEventBuilder("ovo_error", mediaItem)
                .addError(errorKey, message, error)
                .addParams(recommendationContext)
                .log();
    }
}
