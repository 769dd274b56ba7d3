/*
 * Turns lists of video maps into normalised feature matrices and loads cold-start weights from the
 * policy; subclasses supply train, predict and setWeights. buildMatrix puts numeric features
 * first, then one 0/1 dummy column per observed value of each categorical feature. It registers
 * each column's name with ScoringReason so that fitted weights map back to features. A build with
 * toScore true rebuilds the dummy values and normalisation stats, and it must come before any
 * build with toScore false, which reuses them. The categorical name list is static, so
 * loadFromPolicy changes it for every Scorer.
 */
package com.sytatec.au.sdk.recommendation.vs.scoring;

import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.recommendation.ds.VideoMap;
import com.sytatec.au.sdk.recommendation.ml.normalisation.Max;
import com.sytatec.au.sdk.recommendation.ml.normalisation.Normaliser;
import com.sytatec.au.sdk.recommendation.vs.outcome.Outcome;
import com.sytatec.au.sdk.recommendation.vs.outcome.PercentageWatched;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class Scorer {

    /**
     * A single PercentageWatched instance, shared as the default outcome by every Scorer.
     */
    private static final Outcome defaultOutcome = new PercentageWatched();
    private static final String TAG = Scorer.class.getName();
    // Non numerical (categorical) feature names; replaced from the policy.
    private static List<String> indicatorKeys = Arrays.asList(VideoMap.AUTHOR_NAME);

    // All feature names, from the policy and the observed maps.
    protected Set<String> featureNames = new HashSet<String>();

    // A map that links to a set of potential values for each dummy variable present in observations
    protected Map<String, Set<String>> categoricalValues = null;

    // Each Scorer has its own normaliser, so its stats are not shared.
    private Normaliser normaliser = new Max();
    protected Outcome outcome = defaultOutcome;

    public abstract boolean train(List<VideoMap> maps);

    public abstract Map<String, Double> predict(List<VideoMap> maps);

    /**
     * loadFromPolicy calls this with the policy's cold-start numeric weights and per-value dummy
     * weights, passed on exactly as the policy holds them.
     */
    public abstract boolean setWeights(Map<String, Double> numericVsWeights, Map<String, Map<String, Double>> dummyVsWeights);

    /**
     * Builds one row per map. With toScore false it reuses the last scoring build's dummy values
     * and stats, so categoricalValues must already be set. Returns null when the normalisation
     * stats cannot be computed.
     */
    protected final double[][] buildMatrix(List<VideoMap> maps, boolean toScore) {
        if (toScore) {
            // creating dummy variables
            Map<String, Set<String>> generatedDummies = new HashMap<String, Set<String>>();
            for (VideoMap map : maps) {
                for (String featureName : featureNames) {
                    // feature name example : author_name
                    if (indicatorKeys.contains(featureName)) {
                        for (String featureValueVsName : indicatorKeys) {
                            LogIncoming.logDebug("Scorer indicator key", featureValueVsName);
                        }
                        String featureValue = map.getString(featureName);
                        Set<String> potentialValues = generatedDummies.get(featureName);
                        // A categorical feature gets an entry even when every map lacks a value;
                        // that entry then adds zero columns.
                        if (potentialValues == null) {
                            potentialValues = new HashSet<String>();
                        }

                        // Null values are not collected, so a map without the feature gets 0 in
                        // all of that feature's dummy columns.
                        if (featureValue != null) {
                            if (!potentialValues.contains(featureValue)) {
                                potentialValues.add(featureValue);
                                LogIncoming.logDebug(TAG, "Adding categorical feature with name " + featureName + " and value " + map.get(featureName));
                            }
                        }
                        generatedDummies.put(featureName, potentialValues);

                    } else {
                        LogIncoming.logVerbose(TAG, "Video has non categorical feature " + featureName);
                    }
                }
            }

            categoricalValues = generatedDummies;
            // build featureNames with normal features
            Set<String> mapFeatures = collectMapFeatures(maps);
            // featureNames only grows, here and in loadFromPolicy. Names are never removed.
            featureNames.addAll(mapFeatures);
            for (String featureValueVsName : categoricalValues.keySet()) {
                LogIncoming.logDebug(TAG, "Dummy variable name: " + featureValueVsName);
            }

            if (categoricalValues.size() == 0) {
                LogIncoming.logDebug(TAG, "0 dummy variables!");
            }
        }

        // this section will run on learning as well and scoring.

        for (String featureValueVsName : categoricalValues.keySet()) {
            LogIncoming.logDebug(TAG, "Categorical feature name: " + featureValueVsName);
            for (String featureName : categoricalValues.get(featureValueVsName)) {
                LogIncoming.logDebug(TAG, "Categorical feature name - value pair: " + featureValueVsName + " " + featureName);
            }
        }
        if (categoricalValues.size() == 0) {
            LogIncoming.logDebug(TAG, "0 Categorical features!");
        }
        // Each row's width comes from countFeatures and must match the columns written below,
        // since j runs through both the numeric and the dummy blocks.
        int length = maps.size();
        int featureCount = countFeatures();
        double[][] toReturn = new double[length][featureCount];

        for (int i = 0; i < maps.size(); i++) {
            VideoMap map = maps.get(i);
            int j = 0;

            // adding normal features
            for (String featureName : featureNames) {

                if (!indicatorKeys.contains(featureName)) {
                    LogIncoming.logDebug(TAG, "Numeric feature " + featureName + " value: " + map.getNumber(featureName));
                    // Registered again on every row with the same index, so the repeated calls
                    // leave one entry per column.
                    ScoringReason.setFeatureIndexForName(featureName, null, j);
                    toReturn[i][j] = map.getNumber(featureName);
                    j++;
                }
            }
            // adding categorical features
            for (String featurePrimaryName : categoricalValues.keySet()) {
                // Every collected value takes one column whether or not this map holds it.
                // Unmatched columns keep Java's default 0.
                for (String dummyFeatureName : categoricalValues.get(featurePrimaryName)) {
                    // dummies are stored in the same order so matching the order
                    // This is needed to figure out primary name of the dummy variable.

                    String mapValue = (String) map.get(featurePrimaryName);
                    if (dummyFeatureName.equals(mapValue)) {
                        toReturn[i][j] = 1;
                        // Only rows holding this value register its column, under the
                        // name-and-value label that ScoringReason forms.
                        ScoringReason.setFeatureIndexForName(featurePrimaryName, mapValue, j);
                    }
                    j++;
                }
            }
        }

        boolean stats = true;

        // normalisation statistics are only recomputed when the dummy variables are rebuilt
        if (toScore) {
            // Stats come from this unnormalised matrix. A NaN entry makes computeStats fail, and
            // the method then returns null.
            stats = normaliser.computeStats(toReturn);
        }
        // Non-scoring builds divide by the stored per-column scales, so their width must not
        // exceed the width of the last scoring build.
        stats = stats ? normaliser.normalise(toReturn) : stats;

        return stats ? toReturn : null;
    }

    /**
     * Union of every map's mapFeats names; duplicates collapse in the set.
     */
    private static Set<String> collectMapFeatures(List<VideoMap> maps) {
        HashSet<String> mapFeatureNames = new HashSet<String>();
        for (VideoMap map : maps) {
            mapFeatureNames.addAll(map.mapFeats);
        }
        return mapFeatureNames;
    }

    /**
     * This function calculates the number of matrix columns: numeric features plus dummy variables
     * 
     * @return featureCount - number of numeric features + number of dummy variables
     */
    private int countFeatures() {
        int featureCount = featureNames.size();
        int dummyCounter = 0;
        // Check the number of dummy variables
        for (String dummyVariableTypeKey : categoricalValues.keySet()) {
            Set<String> dummyVariablesSet = categoricalValues.get(dummyVariableTypeKey);
            dummyCounter += dummyVariablesSet.size();
        }
        LogIncoming.logDebug(TAG, "Dummy variable count" + dummyCounter);
        // For example, featureNames {duration, views, author_name} with authors {A, B, C} give 3 +
        // 3 - 1 = 5 columns: 2 numeric and 3 dummies.
        featureCount += dummyCounter;
        // categorical feature names are replaced by their dummy variables
        for (String featureName : featureNames) {
            if (indicatorKeys.contains(featureName)) {
                featureCount -= 1;
            }
        }
        LogIncoming.logDebug(TAG, "featureCount: " + featureCount);
        return featureCount;
    }

    public final boolean loadFromPolicy() {
        Map<String, Double> coldStartWeights = null;
        Map<String, Map<String, Double>> coldStartDummyWeights = null;
        // The policy is fetched fresh from the service broker on every call.
        Policy policy = ServiceBroker.getInstance().getService(PolicyService.class).getPolicy();
        List<String> policyDummies = new ArrayList<String>();
        if (policy.categoricalFeatures != null) {
            policyDummies.addAll(policy.categoricalFeatures);
        }
        // The copy is taken before numeric and map names are appended, so indicatorKeys holds only
        // categorical names. A policy without categorical features empties it, replacing the
        // default author entry for every Scorer.
        indicatorKeys = new ArrayList<String>(policyDummies);
        for (String dummyVariableName : indicatorKeys) {
            LogIncoming.logDebug(TAG, "Added dummy variable " + dummyVariableName);
        }
        coldStartWeights = policy.coldStartWeights;
        if (policy.numericalFeatures != null) {
            policyDummies.addAll(policy.numericalFeatures);
        }
        if (policy.mapFeatures != null) {
            policyDummies.addAll(policy.mapFeatures);
        }

        // With no feature lists at all, the method returns false without calling setWeights,
        // although indicatorKeys has already been replaced.
        if (policyDummies.size() > 0) {
            featureNames.addAll(policyDummies);
            for (String dummyVariableName : indicatorKeys) {
                LogIncoming.logDebug(TAG, " Dummy variable at step 2" + dummyVariableName);
            }
            coldStartDummyWeights = policy.coldStartDummyWeights;

            return setWeights(coldStartWeights, coldStartDummyWeights);

        }
        return false;
    }
}
