/*
 * Fits a regression model that scores videos, using the feature matrix from the inherited
 * buildMatrix and responses from the inherited outcome. train first picks a shrinkage value by
 * k-fold cross-validation over the regressor's CrossValidator alphas and writes it to
 * validator.threshold. It then fits once on all rows with that value. predict runs the fitted
 * regressor on new videos keyed by video id, and setWeights loads supplied coefficients into the
 * regressor without training.
 */
package com.sytatec.au.sdk.recommendation.vs.scoring.learning;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.recommendation.ds.VideoMap;
import com.sytatec.au.sdk.recommendation.fw.RecommendationUtils;
import com.sytatec.au.sdk.recommendation.ml.crossvalidation.CrossValidator;
import com.sytatec.au.sdk.recommendation.ml.regression.Linear;
import com.sytatec.au.sdk.recommendation.ml.regression.Regressor;
import com.sytatec.au.sdk.recommendation.vs.scoring.Scorer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class Learning extends Scorer {
    private static final String logTag = Learning.class.getName();
    /**
     * Defaults to Linear; its crossValidator supplies the folds, alphas and error metric, and
     * receives the chosen threshold.
     */
    private Regressor regressor;

    public Learning() {
        this.regressor = new Linear();
    }

    /**
     * Returns false when any fold scores NaN, because threshold then becomes NaN and the global
     * fit is skipped; otherwise returns the final fit's result. Row i of X pairs with Y[i], and
     * X[0] is read, so videos must yield at least one row.
     */
    @Override
    public final boolean train(List<VideoMap> videos) {
        boolean isTrained;
        double[][] X = null;
        double[] Y = null;
        double[] R = null;
        double[][] folds_X_train = null;
        double[] folds_Y_train = null;
        double[][] folds_X_eval = null;
        double[] folds_Y_eval = null;
        double score = 0;
        int i;
        int j;
        int idx;

        // Build feature matrix and response vector.
        X = buildMatrix(videos, true);
        Y = new double[videos.size()];
        for (i = 0; i < videos.size(); ++i) {
            Y[i] = this.outcome.evaluate(videos.get(i));
        }

        // Initialize regression coefficients to 1
        R = new double[X[0].length + 1];
        for (i = 0; i < R.length; ++i) {
            R[i] = 1.0;
        }

        // Select best shrinkage lambda.
        CrossValidator validator = this.regressor.crossValidator;
        // With fewer rows than folds and several alphas, or with no alphas at all, this 0 stays
        // and the final fit uses it.
        validator.threshold = 0;
        if ((X.length >= validator.folds) && (validator.alphas.length > 1)) {
            // Generate partitions.
            int instances = X.length;
            int partitions = validator.folds;
            List indices = new ArrayList<Integer>();
            // Truncates: 10 rows and 3 folds give partitions of 3, so one row joins only the final
            // fit.
            int partition_length = (int) (instances * (1.0 / partitions));
            int[][] partition_map = new int[partitions][partition_length];
            Random r = new Random(RecommendationUtils.clockOffset());

            for (i = 0; i < instances; ++i) {
                indices.add(i);
            }
            for (i = 0; i < partitions; ++i) {
                for (j = 0; j < partition_map[i].length; ++j) {
                    // Removing a random position from the shrinking list puts each row index in at
                    // most one partition; on this raw List, remove(int) removes by position.
                    partition_map[i][j] = (int) indices.remove(r.nextInt(indices.size()));
                }
            }

            // Sized once and refilled for every fold: with 10 rows and 5 folds that is 8 training
            // rows and 2 evaluation rows. Entries are references to X's rows.
            folds_X_train = new double[(validator.folds - 1) * partition_map[0].length][];
            folds_Y_train = new double[(validator.folds - 1) * partition_map[0].length];
            folds_X_eval = new double[partition_map[0].length][];
            folds_Y_eval = new double[partition_map[0].length];
            double[] sum = new double[validator.alphas.length];

            for (i = 0; i < validator.folds; ++i) {
                // Create training and evaluation feature matrices and response vectors.
                int curr_idx_eval = 0;
                int curr_idx_train = 0;
                for (j = 0; j < validator.folds; ++j) {
                    for (idx = 0; idx < partition_map[i].length; ++idx) {
                        if (i == j) {
                            folds_X_eval[curr_idx_eval] = X[partition_map[j][idx]];
                            folds_Y_eval[curr_idx_eval] = Y[partition_map[j][idx]];
                            ++curr_idx_eval;
                        } else {
                            folds_X_train[curr_idx_train] = X[partition_map[j][idx]];
                            folds_Y_train[curr_idx_train] = Y[partition_map[j][idx]];
                            ++curr_idx_train;
                        }
                    }
                }
                // Each alpha fits the same split and adds its error to sum[j], which gives
                // per-alpha totals across all folds.
                for (j = 0; j < validator.alphas.length; ++j) {
                    if (this.regressor.fit(folds_X_train, folds_Y_train, validator.alphas[j], R)) {
                        score = validator.metric.error(folds_Y_eval, this.regressor.predict(folds_X_eval, true));
                    } else {
                        score = Double.NaN;
                    }
                    if (Double.isNaN(score)) {
                        LogIncoming.logError(this.regressor.getClass().getName(), String.format(Locale.US, "Evaluation failed - Partition: %d, Evaluated lambda: %f", i, validator.alphas[j]));
                        // Score stays NaN after this break, so the check below also stops the
                        // remaining folds.
                        break;
                    }
                    sum[j] += score;
                    if (LogIncoming.enabled) {
                        LogIncoming.logDebug(this.regressor.getClass().getName(), String.format(Locale.US, "Partition: %2d, Evaluated lambda: %9.4f, sum(MSE): %9.6f", i, validator.alphas[j], sum[j]));
                    }
                }
                if (Double.isNaN(score)) {
                    break;
                }
            }
            if (!Double.isNaN(score)) {
                // Strict comparison keeps the earliest alpha on ties: sums {4.2, 3.1, 3.1} choose
                // the second alpha.
                double min = Double.MAX_VALUE;
                for (i = 0; i < validator.alphas.length; ++i) {
                    if (sum[i] < min) {
                        min = sum[i];
                        validator.threshold = validator.alphas[i];
                    }
                }
            } else {
                validator.threshold = Double.NaN;
            }
        } else if (validator.alphas.length == 1) {
            // A single alpha needs no cross-validation and is used even when there are fewer rows
            // than folds.
            validator.threshold = validator.alphas[0];
        }
        if (LogIncoming.enabled) {
            LogIncoming.logDebug(this.regressor.getClass().getName(), "Optimal lambda: " + validator.threshold);
        }
        // Fit global model.
        if (!Double.isNaN(validator.threshold)) {
            isTrained = this.regressor.fit(X, Y, validator.threshold, R);
        } else {
            isTrained = false;
        }
        return isTrained;
    }

    /**
     * predictions[i] is stored under video i's id; videos that share an id keep the last
     * prediction.
     */
    @Override
    public final Map<String, Double> predict(List<VideoMap> videos) {
        Map<String, Double> scores = new HashMap<>();
        double[] predictions = this.regressor.predict(this.buildMatrix(videos, false), true);
        for (int i = 0; i < videos.size(); ++i) {
            scores.put(videos.get(i).getString(VideoMap.VIDEO_ID), predictions[i]);
        }
        return scores;
    }

    /**
     * Weights are flattened as the extWeights values, then each apWeights inner map's values in
     * outer key order; inner maps must be non-null. featureNames changes only for a non-empty
     * extWeights. When both maps are null or empty, the regressor gets an empty array and the
     * method returns false.
     */
    @Override
    public final boolean setWeights(Map<String, Double> extWeights, Map<String, Map<String, Double>> apWeights) {
        List<Double> userWeights = new ArrayList<>();
        if ((extWeights != null) && !extWeights.isEmpty()) {
            this.featureNames = new HashSet<String>(extWeights.keySet());
            userWeights.addAll(extWeights.values());
        }
        if ((apWeights != null) && !apWeights.isEmpty()) {
            for (String aPID : apWeights.keySet()) {
                userWeights.addAll(apWeights.get(aPID).values());
            }
        }
        double[] weights = new double[userWeights.size()];
        for (int i = 0; i < weights.length; ++i) {
            weights[i] = userWeights.get(i);
        }
        this.regressor.weights = weights;
        if (LogIncoming.enabled) {
            LogIncoming.logDebug(logTag, "Setting weights to ");
            for (double w : weights) {
                LogIncoming.logDebug(logTag, " " + w);
            }
        }
        return userWeights.size() > 0;
    }
}
