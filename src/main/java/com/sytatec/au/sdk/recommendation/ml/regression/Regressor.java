/*
 * Base regressor that fits weights through its optimiser and publishes them to ScoringReason. fit
 * stores the solver's vector and reports each non-intercept weight under the column index Scorer
 * registered while building the matrix. This lets weights be looked up by feature name. The
 * defaults are Tikhonov least squares and a squared-error cross-validator.
 */
package com.sytatec.au.sdk.recommendation.ml.regression;

import com.sytatec.au.sdk.recommendation.ml.crossvalidation.CrossValidationModel;
import com.sytatec.au.sdk.recommendation.ml.crossvalidation.CrossValidator;
import com.sytatec.au.sdk.recommendation.ml.crossvalidation.SquaredError;
import com.sytatec.au.sdk.recommendation.ml.optimisation.Optimiser;
import com.sytatec.au.sdk.recommendation.ml.optimisation.TikhonovLeastSquares;
import com.sytatec.au.sdk.recommendation.vs.scoring.ScoringReason;

public abstract class Regressor implements CrossValidationModel {

  private static final double[] noWeights = null;

  /**
   * Null until a fit succeeds, and set back to null by a failed fit. Linear's predict reads it
   * directly.
   */
  public double[] weights = noWeights;

  public Optimiser optimiser = new TikhonovLeastSquares();

  public CrossValidator crossValidator = new SquaredError();

  @Override
  public abstract double[] predict(double[][] scaledPoints, boolean leadingIntercept);

  @Override
  public final boolean fit(double[][] scaledPoints, double[] targets, double alpha, double[] scales){
    // Weight 0 is the intercept; weight i goes to ScoringReason under the name registered for
    // feature column i - 1.
    weights = optimiser.solve(scaledPoints, targets, alpha, scales);
    if(weights != null){
      for(int i =1; i != weights.length;i++){
        ScoringReason.setFeatureWeightForIndex(i - 1, weights[i]);
      }
    }
    // Runs even when solving failed, so it saves whatever name weights ScoringReason already held.
    ScoringReason.persistWeights();
    return weights != null;
  }

}
