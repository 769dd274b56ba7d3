/*
 * Keeps a static, process-wide link from matrix column indices to readable feature names, and from
 * fitted weights to those names. Scorer registers each column's name while building a matrix.
 * Regressor then reports weights by index, and an index with a registered name also records its
 * weight by name. persistWeights writes that name-to-weight map to preferences, keyed by this
 * class's name. Names must be registered before weights are reported, or the weights land only in
 * the index table.
 */
package com.sytatec.au.sdk.recommendation.vs.scoring;

import android.util.SparseArray;

import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.HashMap;
import java.util.Map;

public class ScoringReason {
  static final String TAG = ScoringReason.class.getName();

  // We will index current feature names.
  private static SparseArray<String> featureNames = new SparseArray<String>();
  private static SparseArray<Double> featureWeights = new SparseArray<Double>();

  // Weights by feature name, saved into preferences.
  private static Map<String, Double> weightsByName = new HashMap<String, Double>();

  /**
   * (author_name, X) gives "author_name : X". A null value gives the bare name, which is what
   * numeric columns use.
   */
  private static String formatName(String featureName, String featureValue) {
    return featureValue == null ? featureName : featureName + " : " + featureValue;
  }

  public static void setFeatureIndexForName(String featureName, String featureValue, int featureIndex) {
    if (featureName == null) {
      LogIncoming.logError(TAG, "Attempting to set feature index for NULL name");
      return;
    }

    // Replaces any earlier name at this index, so a rebuilt layout overwrites old labels. Names at
    // indices beyond the new width remain.
    featureNames.put(featureIndex, formatName(featureName, featureValue));
    LogIncoming.logInfo(TAG, "setFeatureIndexForName: name " + formatName(featureName, featureValue) + " index " + featureIndex);
  }

  public static void setFeatureWeightForIndex(int featureIndex, double featureWeight) {
    featureWeights.put(featureIndex, featureWeight);
    String featureName = featureNames.get(featureIndex);
    if (featureName != null) {
      // Keyed by name, so a feature whose column moved keeps only its latest weight. Names no
      // longer registered keep their old weights in the map.
      ScoringReason.weightsByName.put(featureName, featureWeight);
      LogIncoming.logInfo(TAG, "setFeaturWeightForIndex:  weight " + featureWeight + " index " + featureIndex);
    }
  }

  public static void persistWeights() {
    // Saves the whole accumulated map, including weights left from earlier fits.
    ServiceBroker.getInstance().getService(PushVideoPreferences.class).setMap(TAG, weightsByName);
  }

}
