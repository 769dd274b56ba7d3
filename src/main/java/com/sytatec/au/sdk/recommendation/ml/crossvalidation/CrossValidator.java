/*
 * Bundles cross-validation settings: an error metric, candidate regularisation alphas, five folds
 * and a zero threshold.
 */
package com.sytatec.au.sdk.recommendation.ml.crossvalidation;

import com.sytatec.au.sdk.recommendation.ml.metric.Metric;

public abstract class CrossValidator {

    private static final double[] defaultAlphas = { 1d, 2d, 10d, 20d };

    public Metric metric;

    /**
     * Starts as the shared static array, so writing into its elements changes the defaults for
     * every validator.
     */
    public double[] alphas = defaultAlphas;

    /**
     * k folds for cross validation
     */
    public int folds = 5;

    public double threshold = 0d;

    protected CrossValidator(Metric metric) {
        this.metric = metric;
    }
}
