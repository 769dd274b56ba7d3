/*
 * Computes per-column shift and scale statistics from a matrix and applies them in place.
 * computeStats must run before normalise: it folds every column through the combiners, starting
 * each column from 0, and stores the results. normalise then subtracts the shift when there is one
 * and divides by the scale. Subclasses supply only the scale combiner; the shift combiner and both
 * finalisers are private and stay null here, so shift is always null.
 */
package com.sytatec.au.sdk.recommendation.ml.normalisation;

public abstract class Normaliser {

  protected interface Binary {

    double finalise();
  }

  protected interface Ternary {
    double combine(double current, double item);
  }

  private static final double[] noShift = null;

  private static final double[] noScale = new double[] {};

  // normalisation parameters
  protected double[] shift = noShift;
  protected double[] scale = noScale;

  private Binary shiftFinaliser = null;

  private Binary scaleFinaliser = null;

  private Ternary shiftCombiner = null;

  private Ternary scaleCombiner;

  protected Normaliser(Ternary scaleCombiner) {
    this.scaleCombiner = scaleCombiner;
  }

  public final boolean computeStats(double[][] data) {
    this.shift = aggregate(data, shiftCombiner, shiftFinaliser);
    this.scale = aggregate(data, scaleCombiner, scaleFinaliser);
    // Fails when the scale aggregation hit NaN, or when a shift combiner exists but its
    // aggregation hit NaN. A null shift with no combiner counts as success.
    return scale != null && !(shift == null && shiftCombiner != null);
  }

  public final boolean normalise(double[][] data) {
    // Before computeStats runs, scale is the empty default, so indexing it fails on any non-empty
    // row.
    double[] scaling = this.scale;
    double[] shifting = this.shift;

    for (int i = 0; i < data.length; i++) {
      for (int j = 0; j < data[i].length; j++) {
        // Columns with zero scale, such as all-zero columns under Max, are left untouched, which
        // avoids dividing by zero.
        if (scaling[j] > 0.0d) {
          if (shifting != null) {
            data[i][j] -= shifting[j];
          }
          data[i][j] /= scaling[j];
        }
      }
    }
    return true;
  }

  private static double[] aggregate(double[][] data, Ternary combiner, Binary finaliser) {
    double[] aggregate = null;
    if (combiner != null) {
      // The column count comes from the first row, so data needs at least one row and no row wider
      // than the first.
      aggregate = new double[data[0].length];
      for (int i = 0; i < data.length; i++) {
        for (int j = 0; j < data[i].length; j++) {
          // Example with Max: a column of -3 and 2 folds as 0 → 3 → 3, and normalise then maps the
          // values to -1 and about 0.67.
          aggregate[j] = combiner.combine(aggregate[j], data[i][j]);
          // A single NaN anywhere discards the whole aggregate, and the method returns null.
          if (Double.isNaN(aggregate[j])) {
            aggregate = null;
            break;
          }
        }
        if (aggregate == null) {
          break;
        }
      }

      if (finaliser != null && aggregate != null) {
        for (int i = 0; i < aggregate.length; i++) {
          aggregate[i] = finaliser.finalise();
        }
      }
    }
    return aggregate;
  }

}
