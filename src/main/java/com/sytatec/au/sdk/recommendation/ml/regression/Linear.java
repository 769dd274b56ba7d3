/*
 * Linear regressor: each prediction is the dot product of a scaled row with the fitted weights.
 * The intercept weight is added only when leadingIntercept is true. weights must come from a prior
 * fit and have one more entry than the row width.
 */
package com.sytatec.au.sdk.recommendation.ml.regression;

import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.recommendation.ml.IncomingMath;

public class Linear extends Regressor {

  public boolean truncate = true;

  @Override
  public final double[] predict(double[][] scaledPoints, boolean leadingIntercept) {
    double[] w = weights;
    boolean trunc = truncate;
    double[] p = new double[scaledPoints.length];
    for (int i = 0; i < scaledPoints.length; i++) {
      double d = IncomingMath.dotProduct(scaledPoints[i], w, leadingIntercept);
      // With truncate on (the default), scores are clamped into 0..1, so -0.2 becomes 0 and 1.3
      // becomes 1. Each clamp is logged when logging is enabled.
      if (trunc) {
        if (d < 0d) {
          if (LogIncoming.enabled) {
            LogIncoming.logDebug(this.getClass().getName(), "Truncating score [" + d + "] to 0");
          }
          d = 0d;
        } else if (d > 1d) {
          if (LogIncoming.enabled) {
            LogIncoming.logDebug(this.getClass().getName(), "Truncating score [" + d + "] to 1");
          }
          d = 1d;
        }
      }
      p[i] = d;
    }
    return p;
  }

}
