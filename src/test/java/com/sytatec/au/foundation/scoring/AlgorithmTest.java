package com.sytatec.au.foundation.scoring;

import static org.junit.Assert.assertTrue;

import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.recommendation.ds.VideoMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlgorithmTest {

    @After
    public void tearDown() {
        ServiceBroker.shutdown();
    }

    private static VideoMap video(String id, double duration, Double percentWatched) {
        VideoMap map = new VideoMap();
        map.put(VideoMap.VIDEO_ID, id);
        map.put(VideoMap.DURATION, duration);
        map.put(VideoMap.AUTHOR_NAME, "ann");
        if (percentWatched != null) {
            map.put(VideoMap.PERCENT_WATCHED_KEY, percentWatched);
        }
        return map;
    }

    @Test
    public void scoresVideosLikeTheWatchedOnes() {
        ServiceBroker.initialize(RuntimeEnvironment.getApplication());
        // short videos were watched through, long ones dropped early
        List<VideoMap> watched = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            watched.add(video("seen" + i, 5.0 * i, (21 - i) / 20.0));
        }

        Map<String, Double> scores = Algorithm.trainAndScore(watched,
                Arrays.asList(video("long", 95.0, null), video("short", 15.0, null)));

        assertTrue(scores.get("short") > 0.6);
        assertTrue(scores.get("long") < 0.4);
        // the fitted weight is kept under its feature's name, after the intercept
        Map<String, ?> weights = ServiceBroker.getInstance().getService(PushVideoPreferences.class)
                .getMap("com.sytatec.au.sdk.recommendation.vs.scoring.ScoringReason");
        assertTrue(((Number) weights.get("duration")).doubleValue() < 0);
    }
}
