/*
 * Normaliser whose scale for each column is the largest absolute value seen, starting from zero.
 * It applies no shift.
 */
package com.sytatec.au.sdk.recommendation.ml.normalisation;

public class Max extends Normaliser {

    private final static Ternary maxCombiner = new Ternary() {
        @Override
        public final double combine(double current, double item) {
            return Math.max(current, Math.abs(item));
        }
    };

  public Max() {
    super(maxCombiner);
  }

}
