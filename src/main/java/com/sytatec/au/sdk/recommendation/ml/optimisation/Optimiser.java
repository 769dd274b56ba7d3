/*
 * Contract for solvers that turn scaled points and targets into weights, given an alpha and
 * per-parameter scales.
 */
package com.sytatec.au.sdk.recommendation.ml.optimisation;

public abstract class Optimiser {

    public abstract double[] solve(double[][] scaledPoints, double[] targets, double alpha, double[] scales);
}
