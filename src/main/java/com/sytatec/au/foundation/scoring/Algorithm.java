/*
 * Trains a learning scorer on one list of videos and then scores a second list, returning a map
 * from video id to score. If training is not possible or fails, it uses a model loaded from the
 * policy. If neither a trained model nor a policy model is available, it returns null. AlgoResult
 * pairs each numeric id with a name and a score column label.
 */
package com.sytatec.au.foundation.scoring;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.tool.Measure;
import com.sytatec.au.sdk.recommendation.ds.VideoMap;
import com.sytatec.au.sdk.recommendation.vs.scoring.Scorer;
import com.sytatec.au.sdk.recommendation.vs.scoring.learning.Learning;

import java.util.List;
import java.util.Map;

public abstract class Algorithm {

    private static final String TAG = "com.sytatec.au.foundation.scoring.Algorithm";

    public enum AlgoResult {
        ALFREDO(100, "alfredo", "Score Alfredo"),
        BOLOGNESE(200, "bolognese", "Score Bolognese"),
        /**
         * _UNKNOWN has id -1 and reuses the column name of BOLOGNESE.
         */
        _UNKNOWN(-1, "Unknown", "Score Bolognese");

        final int id;
        final String name;
        final String sqlColumnName;

        AlgoResult(int id, String name, String sqlColumnName) {
            this.id = id;
            this.name = name;
            this.sqlColumnName = sqlColumnName;
        }

    }

    /**
     * Set by subclass constructors; the static trainAndScore method never reads it.
     */
    protected final int algorithmId;

    /**
     * Initialize algorithm
     */
    public Algorithm(int algorithmId) {
        this.algorithmId = algorithmId;
    }


    /**
     * Train the algorithm on the learningVideos, then score the allVideos with the
     * final (latest) model.
     *
     * @param learningVideos Videos used for learning process
     * @param allVideos      all videos to score
     * @return Map id --> score
     */
    public static Map<String, Double> trainAndScore(List<VideoMap> learningVideos, List<VideoMap> allVideos) {
        // Both lists must be non-null: learningVideos is dereferenced for its size and emptiness,
        // and allVideos for its size and in the loop below.
        Measure measure = new Measure();
        measure.start(TAG);
        LogIncoming.logDebug(TAG, "current size :" + (learningVideos != null ? learningVideos.size() : " not instantiated"));
        if (LogIncoming.enabled) {LogIncoming.logInfo(TAG, "Training with Learning set size:" + learningVideos.size());}
        Scorer learning = new Learning();
        // queried before training; checked again below if training did not succeed
        learning.loadFromPolicy();
        boolean trained = false;

        // With an empty learning set no training is attempted, so the outcome depends only on the
        // policy-supplied model.
        if (!learningVideos.isEmpty()) {
            trained = learning.train(learningVideos);
            if (!trained && LogIncoming.enabled) {
                LogIncoming.logError(TAG, "algorithm.train failed");
            }
        }

        // Example: with an empty learning set, trained stays false; if loadFromPolicy then returns
        // false, the caller gets null rather than a score map.
        if (!trained && !learning.loadFromPolicy()) {
            LogIncoming.logWarning(TAG, "Model not trained and no cold start model, can't predict");
            return null;
        }
        if (LogIncoming.enabled) {
            LogIncoming.logDebug(TAG, "Algorithm  trained");
        }
        if (LogIncoming.enabled) {
            LogIncoming.logDebug(TAG, "Videos to score size:" + allVideos.size());
        }
        Map<String, Double> newScores = learning.predict(allVideos);
        // debug => display scores
        if (newScores != null) {
            // For ids already in the map, putting back the value just read changes nothing; the
            // loop logs each video's score.
            for (VideoMap vm : allVideos) {
                String vid = vm.getString(VideoMap.VIDEO_ID);
                newScores.put(vid, newScores.get(vid));
                LogIncoming.logInfo(TAG, "score for " + vid + " is:  " + newScores.get(vid));
            }
        }
        return newScores;
    }

}
