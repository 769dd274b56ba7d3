/*
 * Adds up kilobytes used in a session and times the session from its first recorded usage.
 */
package au.com.dallazo.media.player;

import android.os.SystemClock;

/**
 * Tracks data usage of an unmetered session.
 */
public class UnmeterState {

    private static final String TAG = UnmeterState.class.getSimpleName();

    private long mTotalUsedKb;
    private String mIpAddress;
    private String mSessionKey;
    private boolean mShowOvoPlayIcon = false;
    private long mStartTimeMs;

    UnmeterState() {
        mStartTimeMs = SystemClock.elapsedRealtime();
    }

    public final void addUsage(long usedKb) {
        // While the total is still 0, each call restarts the clock: addUsage(0) followed by
        // addUsage(5) times from the second call.
        if (mTotalUsedKb == 0) {
            mStartTimeMs = SystemClock.elapsedRealtime();
        }
        mTotalUsedKb += usedKb;
    }

    @Override
    public String toString() {
        // Duration is 0 until usage is recorded. After that it is the elapsed ms cast to int, then
        // divided by 1000 to give seconds.
        return "UnmeterState{" +
                "durationMs=" + (mTotalUsedKb == 0 ? 0 : (int)(SystemClock.elapsedRealtime() - mStartTimeMs) / 1000) +
                ", mTotalUsedKb=" + mTotalUsedKb +
                ", mIpAddress='" + mIpAddress + '\'' +
                ", mSessionKey='" + mSessionKey + '\'' +
                ", mShowOvoPlayIcon=" + mShowOvoPlayIcon +
                '}';
    }
}
