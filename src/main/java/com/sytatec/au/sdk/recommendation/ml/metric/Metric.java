/*
 * Base for error metrics. Subclasses keep count and sum as running totals across calls to error.
 */
package com.sytatec.au.sdk.recommendation.ml.metric;

public abstract class Metric {
    protected int count = 0;

    protected double sum = 0d;

    protected Metric() {
    }

    public abstract double error(double[] actual, double[] predicted);
}
