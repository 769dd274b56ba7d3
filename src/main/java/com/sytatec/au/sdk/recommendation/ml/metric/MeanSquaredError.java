/*
 * Returns each call's mean squared error and adds that call's squared-error sum and point count to
 * the inherited running totals. Iteration follows predicted, so actual must be at least as long.
 */
package com.sytatec.au.sdk.recommendation.ml.metric;

public class MeanSquaredError extends Metric {

  @Override
  public final double error(double actual[], double predicted[]) {
    double error = 0d;
    for (int i = 0; i < predicted.length; i++) {
      error += Math.pow(actual[i] - predicted[i], 2d);
    }
    count += predicted.length;
    sum += error;
    // For example, actual {1, 0} and predicted {0.5, 0.5} give 0.5 / 2 = 0.25. An empty predicted
    // array gives 0/0, which is NaN.
    return error / predicted.length;
  }
}
