/*
 * Matches a snapshot of device context against rule strings made of keywords. The private
 * constructor captures activities, context snapshot values and audio availability into fields,
 * taking rules from its argument or from the policy. matchesRule then requires every keyword found
 * in a rule to pass. isGoodContextFor checks a video's rules, ruleFeatures turns policy rules into
 * 1/0 features for the reinforcement model, and isActive checks policy rules with the policy's
 * rule name as a fallback. isRightContext checks presence, battery, audio and foreground state
 * without rules. The static lastRule is shared by all of these and holds the most recent matching
 * rule.
 */
package com.sytatec.au.sdk.notification;

import android.content.Context;

import com.sytatec.au.foundation.context.AudioContext;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.context.HighLevelContext;
import com.sytatec.au.foundation.context.PowerContext;
import com.sytatec.au.foundation.policy.Policy;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RuleBasedTiming extends TimingAlgorithm {

    //========================================
    // Static Constants
    //----------------------------------------

    private static final String TAG = RuleBasedTiming.class.getSimpleName();

    //========================================
    // Property Fields
    //----------------------------------------

    List<String> rules;
    /**
     * Static and shared by all instances. matchesRule sets it on every match, including matches
     * made by ruleFeatures, while only isGoodContextFor and isActive clear it.
     */
    private static String lastRule = "";
    /**
     * Set only when rules come from the policy; isActive uses it as a fallback rule string.
     */
    String policyName;
    boolean primetime;
    boolean atHome;
    boolean atWork;
    boolean wifiDisconnected;
    boolean wifiActive;
    /**
     * Any positive stationary confidence counts, whereas automotive needs more than 0.3.
     */
    boolean stationary;
    boolean automotive;
    /**
     * Raw snapshot value, compared by the bored* keywords against 0, 4, 6 and 9.
     */
    int boredomLevel;
    int audioReady; //0 -> pause, 1 -> available
    boolean slowWwan;
    /**
     * Hour from the context snapshot, used by "lunch". "lunchEvening" reads the device clock
     * instead.
     */
    int hour;
    boolean headphones;
    int orientation;
    boolean wwanDisconnected;

    //========================================
    // Constructors and Initialization
    //----------------------------------------

    private RuleBasedTiming(List<String> rules) {
        Context context = ServiceBroker.getInstance().context;

        PolicyService policyService = ServiceBroker.getInstance().getService(PolicyService.class);
        ContextCollectionService collectionService = ServiceBroker.getInstance().getService(ContextCollectionService.class);

        // Only a null argument reads the policy. A supplied list, even an empty one, is used as
        // is, and policyName stays null.
        if (rules == null) {
            Policy policy = policyService.getPolicy();
            this.policyName = policy.contextBiasRule;
            this.rules = policy.contextBiasRules;
        } else {
            this.rules = rules;
        }

        Map<String, Double> activities = collectionService.activities;
        Map<String, Integer> contexts = ContextCollectionService.getContextSnapshot();

        // Activity confidences may be missing as a whole, so each check guards against null first.
        automotive = activities != null && activities.containsKey("automotive") && activities.get("automotive") > 0.3d;
        stationary = activities != null && activities.containsKey("stationary") && activities.get("stationary") > 0.0d;
        orientation = contexts.get(ContextCollectionService.CONTEXT_TYPE.ORIENTATION.name().toLowerCase(Locale.US));
        // State 3 is connected (see NetworkContext), so these hold when the network is not connected.
        wwanDisconnected = contexts.get(ContextCollectionService.CONTEXT_TYPE.WWAN_STATE.name().toLowerCase(Locale.US)) != 3; //excludes no signal
        wifiDisconnected = contexts.get(ContextCollectionService.CONTEXT_TYPE.WIFI_STATE.name().toLowerCase(Locale.US)) != 3; //excludes no signal
        wifiActive = contexts.get(ContextCollectionService.CONTEXT_TYPE.WIFI_STATE.name().toLowerCase(Locale.US)) == 1;
        atWork = contexts.get(ContextCollectionService.CONTEXT_TYPE.AT_WORK.name().toLowerCase(Locale.US)) == 1;
        atHome = contexts.get(ContextCollectionService.CONTEXT_TYPE.HOME.name().toLowerCase(Locale.US)) == 1;
        slowWwan = contexts.get(ContextCollectionService.CONTEXT_TYPE.WWAN_GEN.name().toLowerCase(Locale.US)) < 30;
        headphones = contexts.get(ContextCollectionService.CONTEXT_TYPE.HEADPHONES.name().toLowerCase(Locale.US)) == 1;
        boredomLevel = contexts.get(ContextCollectionService.CONTEXT_TYPE.BOREDOM_LEVEL.name().toLowerCase(Locale.US));
        hour = contexts.get(ContextCollectionService.CONTEXT_TYPE.HOUR.name().toLowerCase(Locale.US));
        primetime = contexts.get(ContextCollectionService.CONTEXT_TYPE.PRIMETIME.name().toLowerCase(Locale.US)) == 1;
        // 1 when audio is available for a call, else 0; isGoodContextFor and isActive require 1
        // before matching rules.
        audioReady = AudioContext.getInstance(context).isAvailableForCall() ? 1 : 0;
    }

    //========================================
    // Public Methods
    //----------------------------------------

    public static boolean isRightContext() {
        // The right context needs all of the following: the foreground check not matched, presence
        // 1 or 2, and battery above 20 or batteryStatus[1] equal to 1, plus audio available. For
        // example, battery 15 with batteryStatus[1] 0 gives false.
        ServiceBroker serviceBroker = ServiceBroker.getInstance();
        Context context = serviceBroker.context;
        serviceBroker.getService(ContextCollectionService.class);

        int userPresence = ContextCollectionService.getUserPresence();
        AudioContext audioContext = AudioContext.getInstance(context);

        int[] batteryStatus = PowerContext.getBatteryStatus(context);


        // This check runs first, so a foreground match fails even when every other condition
        // holds.
        if (HighLevelContext.getInstance().foregroundMatch) {
            LogIncoming.logDebug(TAG, "Alarm is FG app => wrong context");
            return false;
        }

        if (!((userPresence == 1 || userPresence == 2) && (batteryStatus[0] > 20 || batteryStatus[1] == 1) && audioContext.isAvailableForCall())) {
            LogIncoming.logInfo(TAG, "User not present or not battery under 20% => not right context for notification");
            return false; //User not present or just proactively in battery saving mode, alarms must get through
        }
        LogIncoming.logDebug(TAG, "Right context for notification");
        return true;
    }

    private static boolean isLunchOrEvening() {
        // Device clock hours 12, 13 and 18 to 23 pass; for example, 17 fails and 18 passes.
        final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY); // <-- 24 hour format
        return (hour == 12 || hour == 13 || hour > 17); // >17 - evening
    }

    /**
     * The video's broadcast rules act as the rules. With no rules this returns true even when
     * audio is unavailable. Otherwise it needs audio and at least one matching rule.
     */
    public static boolean isGoodContextFor(UnifiedVideoDescriptor video) {
        lastRule = "";
        RuleBasedTiming rules = new RuleBasedTiming(video.getBroadcastRules());
        LogIncoming.logInfo(TAG, "bestContextForNotification");
        if (rules.rules == null || rules.rules.isEmpty())
            return true;

        if(!(rules.audioReady==1)) //Best context for notification + audio must be available
        {
            return false;
        }
        // The first matching rule wins; it also becomes lastRule and ends the loop.
        for (String rule : rules.rules) {

            if (rules.matchesRule(rule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * One feature per policy rule: 1.0 if it matches now, else 0.0. Audio is not checked here, and
     * duplicate rule strings collapse into one key.
     */
    public static Map<String, Double> ruleFeatures() {
        RuleBasedTiming rules = new RuleBasedTiming(null);
        Map<String, Double> out = new HashMap<String, Double>();

        // A null rule list gives an empty map, which makes ReinforcementTiming fall back to the
        // global model.
        if (rules.rules == null) {
            return out;
        }
        for (String rule : rules.rules) {
            out.put(rule, rules.matchesRule(rule) ? 1.0d : 0.0d);
        }
        return out;
    }

    /**
     * Every keyword in the rule must pass; unknown keywords are ignored. "lunchEvening" takes only
     * the clock check, not the snapshot-hour 12–14 check of "lunch".
     */
    private boolean matchesRule(String rule) {
        // Keywords are found by substring, so one rule string can combine several; for example,
        // "headphones_boredMed" needs headphones and a boredom level above 4.
        if (rule.contains("orientation")  && orientation != 1) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("headphones") && !headphones) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("lunchEvening") && !isLunchOrEvening()) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("wlanOff") && !wifiDisconnected) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("wlanOn") && wifiDisconnected) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("wwanOff") && !wwanDisconnected) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        // Needs both Wi-Fi not connected and a WWAN generation value below 30.
        if (rule.contains("slowWwan") && !(wifiDisconnected && slowWwan)) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("boredMin") && boredomLevel <= 0) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
           return false;
        }
        // Thresholds are strict: level 5 passes boredMin and boredMed but fails boredHigh.
        if (rule.contains("boredMed") && boredomLevel <= 4) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("boredHigh") && boredomLevel <= 6) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("boredMax") && boredomLevel <= 9) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        // "lunch" is also a substring of "lunchEvening", so such rules are excluded here. Snapshot
        // hours 12 to 14 pass, so 14 passes this check but fails isLunchOrEvening.
        if (rule.contains("lunch") && !rule.contains("lunchEvening") && (hour < 12 || hour > 14)) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("primetime") && !primetime) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("notathome") && atHome) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("notatwork") && atWork) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        // Needs Wi-Fi neither active nor connected, plus automotive confidence above 0.3.
        if (rule.contains("pubtrans") && !(!wifiActive && automotive && wifiDisconnected)) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        if (rule.contains("stationary") && !stationary) {
            LogIncoming.logDebug(TAG, "Non ideal context for notification based on rule: "+rule);
            return false;
        }
        // A rule containing none of the known keywords reaches here and always matches.
        LogIncoming.logInfo(TAG, "Ideal context for notification based on rule" + rule);
        lastRule = rule;
        return true;
    }

    /**
     * Returns the most recent matching rule, or empty if nothing has matched since
     * isGoodContextFor or isActive last cleared it.
     */
    public static String getLastRule() {
        return lastRule;
    }

    @Override
    final boolean isActive() {
        lastRule = "";
        RuleBasedTiming rules = new RuleBasedTiming(null);

        LogIncoming.logInfo(TAG, "bestContextForNotification");

        if(!(rules.audioReady==1)) //Best context for notification + audio must be available
        {
            return false;
        }

        // Null here means the policy itself has no rule list, since the constructor read it from
        // the policy.
        if((rules.rules == null))
        {

            return rules.policyName != null && rules.matchesRule(rules.policyName);

        }

        for (String rule : rules.rules) {
            if (rules.matchesRule(rule)) {
                return true;
            }
        }
        // Fallback: the policy's rule name is matched as a single rule string.
        if(rules.policyName != null)
         return rules.matchesRule(rules.policyName);

        return false;
    }
}
