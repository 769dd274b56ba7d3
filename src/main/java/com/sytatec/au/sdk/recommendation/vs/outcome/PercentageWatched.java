/*
 * The target is the map's percent-watched number capped at 1, so 1.4 becomes 1. Smaller values are
 * returned unchanged.
 */
package com.sytatec.au.sdk.recommendation.vs.outcome;

import com.sytatec.au.sdk.recommendation.ds.VideoMap;

public class PercentageWatched extends Outcome {

    private static final String[] requiredKeys = { VideoMap.PERCENT_WATCHED_KEY };

    private double cap = 1d;

    @Override
    public final double evaluate(VideoMap map) {
        double percentWatched = map.getNumber(VideoMap.PERCENT_WATCHED_KEY);
        return percentWatched > cap ? cap : percentWatched;
    }
}
