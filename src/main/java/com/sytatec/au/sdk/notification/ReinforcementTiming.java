/*
 * Timing algorithm that asks ReinforcementLearning whether to show a notification. When the policy
 * has context rules, the features are 1/0 rule matches with starting weights of 0 for wait and 0.1
 * for show. Otherwise features and weights come from the policy's global model parameters. Every
 * decision also gets a boredLevel and a bias feature with fixed starting weights. A new learner is
 * built on each call, so learned state carries over only through preferences.
 */
package com.sytatec.au.sdk.notification;

import com.sytatec.au.foundation.context.HighLevelContext;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ReinforcementTiming extends TimingAlgorithm {

    //========================================
    // Public Methods
    //----------------------------------------

    @Override
    public final boolean isActive() {
        PolicyService policyService = ServiceBroker.getInstance().getService(PolicyService.class);
        Map<String, Double> feats = RuleBasedTiming.ruleFeatures();
        final Map<String, Double> waitWeightMapInt;
        final Map<String, Double> showWeightMapInt;
        // ruleFeatures returns an empty map when the policy has no rules, which switches to the
        // global model.
        if (!feats.isEmpty()) {
            waitWeightMapInt = new HashMap<>(); //Try with this for all rules
            showWeightMapInt = new HashMap<>();
            for (String rule : feats.keySet()) {
                waitWeightMapInt.put(rule, 0d);
                showWeightMapInt.put(rule, 0.1);
            }
        }

        else
        {

            // Each entry is a list per feature: index 0 feeds the wait weights and index 1 the
            // show weights.
            Map<String, ArrayList<Double>> coefs = policyService.getPolicy().globalModelParams;

            if (coefs == null) {
                LogIncoming.logWarning(className, "missing features from policy");
                // With no parameters the model runs on boredLevel and bias alone.
                coefs = new HashMap<String, ArrayList<Double>>();
            }

            feats = scaleTimeUntilDownload(coefs);
            waitWeightMapInt = valuesAtIndex(coefs, 0);
            showWeightMapInt = valuesAtIndex(coefs, 1);
        }
        //Append features such as boredom level, which are not matched according to rules
        double fBoredLevel = (double) HighLevelContext.getInstance().boredomLevel;
        waitWeightMapInt.put("boredLevel", -0.1);
        showWeightMapInt.put("boredLevel", 1.0);
        feats.put("boredLevel", fBoredLevel / 10.0);

        waitWeightMapInt.put("bias", 0.1);
        showWeightMapInt.put("bias", -0.1);
        // A constant 1.0 makes the bias weights act as intercepts; starting at 0.1 for wait and
        // -0.1 for show tilts untrained decisions toward waiting.
        feats.put("bias", 1.0);

        ReinforcementLearning rl = new ReinforcementLearning(waitWeightMapInt, showWeightMapInt);
        ReinforcementLearning.NotificationAction action = rl.decide(feats);

        if (action == ReinforcementLearning.NotificationAction.SHOW) {
            LogIncoming.logInfo(className, "Show notification based on RL");

            //Set reason in sensation builder
            if (rl.exploring) {
                reason = SensationBuilder.RICH_NOTIFICATION_SHOWN.REASON_SHOWN.ISDK_NOTIFICATION_REASON_RANDOM_BOOTSTRAP;
            } else {
                reason = SensationBuilder.RICH_NOTIFICATION_SHOWN.REASON_SHOWN.ISDK_REINF_LEARN_TIMING;
            }
            return true;
        }
        LogIncoming.logInfo(className, "Wait based on RL");
        return false;
    }
}
