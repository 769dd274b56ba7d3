/*
 * Decides whether to show a notification now or wait, using a linear Q-function over named numeric
 * features with epsilon-greedy exploration. decide first reloads the previous call's features and
 * action from preferences and scores a reward from whether that notification was opened. It then
 * updates the previous action's weights toward reward plus discounted best current Q, picks a new
 * action, and stores the current features and action for the next call. Weights are read from
 * preferences under "<feature>_show" or "<feature>_wait", falling back to the constructor maps,
 * and learned weights are written back there, so learning persists across instances.
 */
package com.sytatec.au.sdk.notification;

import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.HashMap;
import java.util.Map;

public class ReinforcementLearning {
    static final String TAG = ReinforcementLearning.class.getName();

    /**
     * The numeric code mirrors the int stored under PrevRLAction: 1 for show, 0 for wait.
     */
    enum NotificationAction {
        SHOW(1), WAIT(0);
        private final int value;

        NotificationAction(int value) {
            this.value = value;
        }
    }


    /**
     * Reset to false at the start of each decide and set true only when chooseAction picks at
     * random; callers read it after decide.
     */
    boolean exploring = false;

    /**
     * Looked up once per instance; it holds learned weights and the previous state between
     * decisions.
     */
    PushVideoPreferences prefs = ServiceBroker.getInstance().getService(PushVideoPreferences.class);

    /**
     * Default weights per feature name, passed to getRlFeatWeight as the fallback for the "_wait"
     * and "_show" keys.
     */
    Map<String, Double> waitWeights;
    Map<String, Double> showWeights;

    /**
     * Chance of a random choice per decision when exploration is allowed; at 0.1 that is about one
     * call in ten.
     */
    double epsilon = 0.1; //--> if gets too big we explore too much!
    /**
     * Scales the temporal-difference error in learn; for example, an error of 0.6 on a feature
     * valued 0.5 moves its weight by 0.2*0.6*0.5 = 0.06.
     */
    double learning_rate = 0.2; // --> how much does this actual q-value affect new weights
    // (we use the q-value when updating the weights for the notification action taken)
    double discount = 0.9;

    public ReinforcementLearning(Map<String, Double> waitWeights, Map<String, Double> showWeights) {
        this.waitWeights = waitWeights;
        this.showWeights = showWeights;

    }

    /**
     * Dot product of feature values with the chosen action's weights. For example, bias 1.0 and
     * boredLevel 0.5 with show weights -0.1 and 1.0 give -0.1 + 0.5 = 0.4.
     */
    private double computeQ(Map<String, Double> stateFeatures, NotificationAction action) {
        double Qvalue = 0;
        if (action == NotificationAction.SHOW) {
            for (String feat : stateFeatures.keySet()) {

                double weightf = prefs.getRlFeatWeight(feat + "_show", showWeights.get(feat));
                LogIncoming.logDebug(TAG, "show feature weight for " + feat + " is " + weightf + " and value is " + String.valueOf(stateFeatures.get(feat)));
                // Contributions above 1 are only logged, never clipped.
                if (Math.abs(weightf * stateFeatures.get(feat)) > 1) {
                    LogIncoming.logInfo(TAG, "SHOW feature contribution to product too high, weight " + weightf + " value " + String.valueOf(stateFeatures.get(feat)));
                }
                Qvalue += weightf * stateFeatures.get(feat); //Multiply feature with weight (for given action i.e. wait or show)
            }
        } else if (action == NotificationAction.WAIT) {
            for (String feat : stateFeatures.keySet()) {
                double weightf = prefs.getRlFeatWeight(feat + "_wait", waitWeights.get(feat));
                LogIncoming.logDebug(TAG, "wait feature weight for " + feat + " is " + weightf + " and value is " + String.valueOf(stateFeatures.get(feat)));
                if (Math.abs(weightf * stateFeatures.get(feat)) > 1)
                    LogIncoming.logInfo(TAG, "WAIT feature contribution to product too high, weight " + weightf + " value " + String.valueOf(stateFeatures.get(feat)));
                Qvalue += weightf * stateFeatures.get(feat);

            }
        }

        return Qvalue;
    }

    /**
     * One gradient step on the linear Q-function for each feature of the given state: w +=
     * learning_rate * (learnQ - oldQ) * value. For example, with w 1.0, learnQ 1.0, oldQ 0.4 and
     * value 0.5, the new w is 1.06.
     */
    private void learn(Map<String, Double> stateFeatures, NotificationAction action, double learnQ) {
        //double learningQ = reward + discount * new Q -> but we want to use this to update old action w, so compute old Q !
        double oldQ = computeQ(stateFeatures, action);

        LogIncoming.logDebug(TAG, "learnQ value is " + learnQ + " and old value is " + oldQ);
        if (action == ReinforcementLearning.NotificationAction.SHOW) {
            for (String feat : stateFeatures.keySet()) {

                double weightf = prefs.getRlFeatWeight(feat + "_show", showWeights.get(feat));
                double newWeight = learning_rate * (learnQ - oldQ) * stateFeatures.get(feat) + weightf;

                LogIncoming.logDebug(TAG, "update  show feature weight for " + feat + " to " + newWeight + " was previously  " + weightf + " feat value is " + String.valueOf(stateFeatures.get(feat)));

                prefs.setRlFeatWeight(feat + "_show", newWeight);
            }
        } else { // == NotificationAction.WAIT
            for (String feat : stateFeatures.keySet()) {
                double weightf = prefs.getRlFeatWeight(feat + "_wait", waitWeights.get(feat));
                double newWeight = learning_rate * (learnQ - oldQ) * stateFeatures.get(feat) + weightf;

                prefs.setRlFeatWeight(feat + "_wait", newWeight);
                LogIncoming.logDebug(TAG, "update wait feature weight for " + feat + " is " + newWeight + " was previously " + weightf + " feat value is " + String.valueOf(stateFeatures.get(feat)));

            }
        }
    }

    /**
     * Exploration is allowed only when boredLevel is absent or positive and at least one feature
     * lies outside ±0.0001. Otherwise the method always exploits.
     */
    private NotificationAction chooseAction(Map<String, Double> features) {
        NotificationAction action = NotificationAction.WAIT;
        boolean goodContext = false;
        Double boredLevel = features.get("boredLevel");
        // A boredLevel of 0 or below leaves goodContext false, so exploration is disabled.
        if (boredLevel != null && !(boredLevel > 0)) {
            LogIncoming.logDebug(TAG, "No exploration when boredome level is below 0");
        } else {
            for(double val : features.values())
            {
                // ReinforcementTiming always adds bias = 1.0, so from that caller this holds
                // whenever the boredom check allows exploration.
                if(val > 0.0001 || val < -0.0001 ) //Make sure feature exists (for notification to be able to be shown at all)
                    goodContext = true;
            }

        }


        double randNum = Math.random();
        if (randNum < epsilon && goodContext) {
            exploring = true;
            LogIncoming.logDebug(TAG, "Random exploration");
            // An exploring call picks show or wait with equal odds.
            if (Math.random() < 0.5) {
                return NotificationAction.SHOW;
            } else {
                return NotificationAction.WAIT;
            }

        } else {
            LogIncoming.logDebug(TAG, "Exploit learning");
            Map<NotificationAction, Double> actionToQ = new HashMap<NotificationAction, Double>();
            final NotificationAction[] allActions = NotificationAction.values();
            for (NotificationAction a : allActions) {
                double q = computeQ(features, a);
                actionToQ.put(a, q);
            }
            // The comparison is strict, so equal Q values fall through to WAIT.
            if (actionToQ.get(NotificationAction.SHOW) > actionToQ.get(NotificationAction.WAIT)) {
                return NotificationAction.SHOW;
            }

        }

        return action;
    }

    /**
     * The order matters: learn from the previous step using the current features as the next
     * state, then choose, then persist. Skipping the persist step would stop learning on the
     * following call.
     */
    public final NotificationAction decide(Map<String, Double> features) {
        NotificationAction action = null;
        //Get previous action

        prefs.openPreferences("PREFS_INCOMING");
        // Absent on the first call, so no learning happens until a decision has been stored.
        String prevFeaturesString = prefs.preferences.getString("RL_PREV_FEATS", null);
        this.exploring = false;
        Map<String, Double> prevFeats = null;
        if (prevFeaturesString != null) {
            try {
                // A parse failure is logged and leaves prevFeats null, which skips learning for
                // this call.
                prevFeats = (Map) EncodingUtils.parseMap(prevFeaturesString, null);
            } catch (Exception e) {
                LogIncoming.logError(TAG, e.getMessage());
            }
        }
        //Update previous state
        if (prevFeats != null) {
            //Retrieve  action
            NotificationAction prevAction = NotificationAction.WAIT;

            prefs.openPreferences("PREFS_INCOMING");

            // A stored 1 means SHOW; any other value is treated as WAIT.
            if (prefs.preferences.getInt("PrevRLAction", 0) == 1) {
                prevAction = NotificationAction.SHOW;
            }

            //Compute reward
            double reward = -0.01f;

            if (prevAction == NotificationAction.SHOW) {
                // Shown and opened earns +1; shown but not opened earns -0.5.
                if (prefs.getPrevNotificationOpened() == 1) {
                    reward = 1;
                } else {
                    reward = -0.5f;
                }
            } else if (prevAction == NotificationAction.WAIT) {
                prefs.openPreferences("PREFS_INCOMING");
                // A previous WAIT with this flag set is scored like a shown notification. The flag
                // is then cleared so it counts only once; without the flag, waiting keeps the
                // small -0.01 penalty.
                if (prefs.preferences.getInt("NotificationShownTimeOut", 0) == 1) {
                    if (prefs.getPrevNotificationOpened() == 1) {
                        reward = 1;
                    } else {
                        reward = -0.5f;
                    }
                    prefs.openPreferences("PREFS_INCOMING");
                    prefs.editor.putInt("NotificationShownTimeOut", 0);
                    prefs.editor.apply();
                }
            }
            //Compute new Q
            double newQ = -99999;

            // This becomes the learning target below. For example, reward 1 and best Q 0.4 give 1
            // + 0.9*0.4 = 1.36.
            for (NotificationAction a : NotificationAction.values()) {

                double q = computeQ(features, a);

                if (q > newQ) {
                    newQ = q;

                }
            }

            String showOrWait = (prevAction == NotificationAction.SHOW) ? "show had reward" : "wait had reward ";
            LogIncoming.logDebug(TAG, "learn " + showOrWait + reward);

            // Update previous weights
            learn(prevFeats, prevAction, reward + discount * newQ);
        }
        //Decide action

        action = chooseAction(features);
        //Store current state and action
        try {
            // Features are saved as JSON and the action as 1 or 0 for the next decide. If encoding
            // throws, the previous state stays stored, but the chosen action is still returned.
            String json = EncodingUtils.toJson(features);

            prefs.openPreferences("PREFS_INCOMING");
            prefs.editor.putString("RL_PREV_FEATS", json);
            prefs.editor.apply();

            int actionval = (action == NotificationAction.SHOW) ? 1 : 0;

            prefs.setPrevRlAction(actionval);

        } catch (Exception e) {
            LogIncoming.logError(TAG, e.getMessage());
        }

        String logMe = action == NotificationAction.SHOW ? "Show notification" : "Wait";
        LogIncoming.logInfo(TAG, logMe);

        return action;
    }

    /**
     * Stores WAIT as the previous action, leaving the stored features as they are, so the next
     * decide learns as if the last step had waited.
     */
    public static void reset() {
        PushVideoPreferences prefs = ServiceBroker.getInstance().getService(PushVideoPreferences.class);
        prefs.setPrevRlAction(0);
    }

}
