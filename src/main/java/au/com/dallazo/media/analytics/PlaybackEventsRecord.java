/*
 * Carries the server's asset view uuid, an optional value returned by getUuid, and the last two
 * playback positions in whole seconds, which BoomAnalyticsManager updates in place.
 */
package au.com.dallazo.media.analytics;

import au.com.dallazo.util.Optional;

public class PlaybackEventsRecord {
    int currentPositionSeconds;
    int previousPositionSeconds;
    String uuidAssetView;
    private final Optional<String> uuid;

    public final String getUuid() {
        // An empty Optional yields null instead of throwing from getOrThrow.
        if(uuid.isEmpty()) {
            return null;
        }

        return uuid.getOrThrow();
    }

    public PlaybackEventsRecord(Optional<String> uuid) {
        this.uuid = uuid;
    }

    @Override
    public String toString() {
        // The text leaves out the Optional's value.
        return "PlaybackEventsRecord{" +
                "mCurrentPositionSeconds=" + currentPositionSeconds +
                ", mPreviousPositionSeconds=" + previousPositionSeconds +
                ", mUuidAssetView='" + uuidAssetView + '\'' +
                '}';
    }
}
