/*
 * Steps through an ordered list of playlist items, one item per playNext call. Each call either
 * launches a video player, starts advertisement event recording, or starts an activity named by an
 * action string. Items are added with addItem before playback; the first playNext wraps the list
 * as unmodifiable, so later additions throw. finish moves the cursor past the end, so later
 * playNext calls return false, and either aborts or flushes the shared events record.
 */
package com.sytatec.au.sdk.notification;

import android.content.Context;
import android.content.Intent;

import co.valnoren.push_video_sdk.R;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.advertising.PushVideoAdManager;
import com.sytatec.au.sdk.analytics.PlaylistEventsRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class Playlist {

    /**
     * Used for this class's own log lines; the video-launch messages log under the service's TAG
     * instead.
     */
    final static String TAG = Playlist.class.getSimpleName();

    private final Context context;
    /**
     * Not final because the first playNext swaps it for an unmodifiable view.
     */
    private List<PlaylistItem> items;
    /**
     * Index of the item the next playNext will take. It starts at 0, equals items.size() once
     * every item is used, and finish also sets it to that size.
     */
    private int nextIndex;

    /**
     * Playback source code, attached to video intents and passed to the events record for
     * advertisements.
     */
    int source;
    /**
     * Descriptor recorded with advertisement events; it is null when the two-argument constructor
     * is used.
     */
    UnifiedVideoDescriptor video;

    /**
     * One record per playlist: advertisement items start recording into it, and finish either
     * aborts it or flushes it.
     */
    public final PlaylistEventsRecord eventsRecord;

    public Playlist(int source, Context context) {
        this(null, source, context);
    }

    public Playlist(UnifiedVideoDescriptor video, int source, Context context) {
        //save context
        this.context = context;

        //Create a list to hold the items
        items = new ArrayList<>();

        //save arguments
        this.source = source;
        this.video = video;

        eventsRecord = new PlaylistEventsRecord();
    }

    /**
     * Valid only before the first playNext; after that the list is unmodifiable and add throws
     * UnsupportedOperationException.
     */
    public final void addItem(PlaylistItem item) {
        items.add(item);
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Added play list item: " + item);
        }
    }

    /**
     * For example, with 3 items and nextIndex 3 this is true, as it is after finish.
     */
    private boolean isExhausted() {
        return nextIndex >= items.size();
    }

    @Override
    public String toString() {
        return "Playlist{" +
                "mItems=" + items +
                ", mNextIndex=" + nextIndex +
                ", mSource=" + source +
                ", mVideo=" + video +
                '}';
    }

    /**
     * Returns true whenever an item was consumed, even if nothing launched (missing file, no ad
     * manager, unknown type). Returns false only when no items remain, so callers can loop until
     * false.
     */
    public final boolean playNext(PushVideoNotificationService service) {
        if (!isExhausted()) {
            PlaylistItem item = null;
            if (!isExhausted()) {
                if (nextIndex == 0) {
                    // No more items may be added once playback has started
                    items = Collections.unmodifiableList(items);
                }
                item = items.get(nextIndex);
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "Moved to play list item: " + item);
                }
                // Advancing before dispatch means a skipped item is never retried.
                nextIndex++;
            }

            // Type 0 carries a UnifiedVideoDescriptor, type 1 is an advertisement (the
            // PlaylistItem default), and type 2 carries an intent action string. Any other type
            // matches no case but still counts as played.
            switch (item.type) {
                case 0: // video
                    //noinspection unchecked
                    UnifiedVideoDescriptor originator = (UnifiedVideoDescriptor) item.data;
                    int source = this.source;

                    String filePath = originator.getLocalPath();
                    // Without a local file the launch is skipped, but the item stays consumed.
                    if (filePath == null) {
                        if (LogIncoming.enabled) {
                            LogIncoming.logWarning(PushVideoNotificationService.TAG,
                                    "Video file location is missing. Not playing video " + originator);
                        }
                        break;
                    }

                    if (LogIncoming.enabled) {
                        LogIncoming.logInfo(PushVideoNotificationService.TAG, String.format(Locale.US,
                                "Launching video player with (video id: %s, source %d)", originator.getVideoId(), source));
                    }
                    Intent intent = service.buildPlayerIntent(originator);
                    // NEW_TASK is needed to start an activity from a non-activity context.
                    // NO_HISTORY keeps the player out of the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    VideoEntity.setPlaybackSource(intent, source);

                    PushVideoNotificationService.startActivityWithAnimation(intent, R.anim.a, service.context);
                    break;
                case 1: // advertisement
                    // Advertisements use the playlist's own video and ignore item.data.
                    originator = this.video;
                    final int sourcePush = this.source;

                    PushVideoNotificationService service1 = ServiceBroker.getInstance()
                            .getService(PushVideoNotificationService.class);
                    PushVideoAdManager adManager = service1.adManager;
                    // With no ad manager nothing is recorded or reported, and the item is simply
                    // consumed.
                    if (adManager != null) {
                        if (adManager.isAdReady()) {
                            if (LogIncoming.enabled) {
                                LogIncoming.logInfo(TAG, "Playing advertisement.");
                            }
                            eventsRecord.startRecording(originator, sourcePush, this, adManager.getAdName());
                        } else {
                            if (LogIncoming.enabled) {
                                LogIncoming.logInfo(TAG, "No advertisement ready. Skipping adpush presence play");
                            }
                            // No ad ready: record under source 3 with no video or playlist, then
                            // report a NO_FILL completion.
                            eventsRecord.startRecording(null, 3, null, adManager.getAdName());
                            PushVideoAdManager.reportAdCompletion(PushVideoAdManager.AdCompletionCode.NO_FILL);
                        }
                    }
                    break;
                case 2: // activity
                    //noinspection ConstantConditions
                    intent = new Intent((String) item.data);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    break;
            }
            return true;
        } return false;
    }

    /**
     * forceAbort true aborts the record and skips re-engagement. False launches re-engagement and
     * then flushes the record. Either way the playlist is exhausted afterwards.
     */
    public final void finish(boolean forceAbort) {
        nextIndex = items.size();
        if (!forceAbort) {
            ServiceBroker.getInstance().getService(PushVideoNotificationService.class).launchReengagement();
        }

        if (forceAbort) {
            eventsRecord.abortPlayback();
        } else {
            eventsRecord.flushSensation();
        }

        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Playlist complete: " + this);
        }
    }
}
