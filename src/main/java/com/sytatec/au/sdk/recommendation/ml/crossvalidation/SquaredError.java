/*
 * Cross-validator preset whose metric is a new MeanSquaredError, keeping the base default alphas
 * and folds.
 */
package com.sytatec.au.sdk.recommendation.ml.crossvalidation;

import com.sytatec.au.sdk.recommendation.ml.metric.MeanSquaredError;

public class SquaredError extends CrossValidator {
    public SquaredError() {
        super(new MeanSquaredError());
    }
}
