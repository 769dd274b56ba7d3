package com.sytatec.au.sdk.recommendation.ml.crossvalidation;

/**
 * Regressor implements this; its fit returns false when no weights were found.
 */
public interface CrossValidationModel {

    /**
     * Fit a data set. Allows passing of alpha.
     */
    boolean fit(double[][] points, double[] targets, double alpha, double[] scales);

    double[] predict(double[][] scaledPoints, boolean leadingIntercept);

}
