/*
 * Decides which video descriptors the device qualifies for, and keeps the device's own
 * segmentation targets. filterVideos checks each descriptor's rules against a map of base segment
 * values, with special handling for the reserved keys and app category names, and removes
 * non-matching descriptors from the caller's list. Device targets come from the default shared
 * preferences, limited to an approved key set, and toTargetSets turns them into string sets.
 * Targets that SessionService stages in pendingTargets are sent when event 1001 arrives with
 * result 0, after which this object stops listening.
 */
package com.sytatec.au.foundation.account;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sytatec.au.foundation.EventListener;
import com.sytatec.au.foundation.context.AppCategorizer;
import com.sytatec.au.foundation.context.AppCategoryBehavior;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Segmentation implements EventListener
{
    /*
	 * Constants
	 */
    
    static final String SEGMENTATION_KEYS_PREF = "PREF_APP_SEGMENTATION_KEYS";
    /**
     * Set true whenever targets are sent, and cleared by SessionService on install event code 2;
     * it is read with a default of true.
     */
    static final String DIRTY_TARGETS_PREF = "PREF_KEY_SEGMENTATION_TARGETS_DIRTY";
    /**
     * Per-install values that SessionService merges above the user targets but below the campaign
     * values.
     */
    static final String INSTALL_SEGMENTATION_PREF = "PREF_INSTALL_SEGMENTATION_VALUES";
    /**
     * Written from the campaign query response and merged last, so its values win when keys clash.
     */
    static final String CAMPAIGN_SEGMENTATION_PREF = "PREF_CAMPAIGN_SEGMENTATION_VALUES";
    
    static final String tag = "Segmentation";
    
	/**
	 * These keys are judged by their own rules in filterVideos instead of by a plain overlap with
	 * the base segments.
	 */
	private static final List<String>   reservedKeys          = Arrays.asList("_language", "_dormancy", "_city", "_region");
	/**
	 * Convenience reference to the service broker.
	 */
	ServiceBroker serviceBroker = ServiceBroker.getInstance();
	/**
	 * Storage and retrieval of stored values for segmentation.
	 */
    PushVideoPreferences        preferences     = this.serviceBroker.getService(PushVideoPreferences.class);
    private SessionService sessionService = this.serviceBroker.getService(SessionService.class);
	/**
	 * Staging area for new segmentation preferences.
	 */
	final Map<String, Set<String>> pendingTargets =                                    new HashMap<String, Set<String>>();
	
    /**
     * SessionService creates this instance in initialize; the field initializers above look up
     * their services from the broker at that moment.
     */
    Segmentation()
    {
    }

	static void prepare()
    {
    }

	/**
	 * Filters in place: rejected descriptors are removed through the iterator, so the list must
	 * support removal, and the same list object is returned. Reserved keys use their own rules,
	 * app category names use a numeric share range, and every other key uses overlap with
	 * baseSegments.
	 */
	public static <T extends UnifiedVideoDescriptor> List<T> filterVideos(final List<T> descriptors, final Map<String, Set<String>> baseSegments)
    {
        if (LogIncoming.enabled)
        {
            LogIncoming.logDebug(Segmentation.tag, "filtering videos using segmentation targets: " + baseSegments);
        }

        final Set<String> categoryNames = AppCategorizer.getCategoryNames();

        for (final Iterator<? extends UnifiedVideoDescriptor> it = descriptors.iterator(); it.hasNext();)
        {
            final UnifiedVideoDescriptor descriptor = it.next();
            final Map<String, Set<String>> targets = descriptor.getSegmentationTargetRules();

            if (targets == null || targets.isEmpty())
            {
                // No targets? No filtering.
                continue;
            }

            // Suppose the mode is not "all" and the rules are {tier:{gold}, plan:{pro}}, checked
            // against base {tier:{gold}}. The video is kept whichever entry comes first, because a
            // failing plan only continues the loop, while a passing tier ends it.
            boolean applies = true;
            // With match mode "all", the loop stops at the first filter that fails. Otherwise it
            // stops at the first filter that matches. The result is whatever the last evaluated
            // filter gave.
            boolean fallback = "all".equals(descriptor.getSegmentationMatchMode());

            // With "all" every filter needs to match, otherwise a single match is enough
            for (final Map.Entry<String, Set<String>> target : targets.entrySet())
            {
                if (Segmentation.reservedKeys.contains(target.getKey()))
                {
                    final String keyword = target.getKey();

                    // targets cannot be empty inside this loop, so in effect an empty baseSegments
                    // fails every reserved rule, including _dormancy and _language, which never
                    // read it.
                    if (!targets.isEmpty() && !baseSegments.isEmpty())
                    {
                        Set<String> segments = targets.get(keyword);
                        // For "_city" and "_region", the filter fails when baseSegments
                        // holds no value for that key.
                        final Set<String> baseValues = baseSegments.get(keyword);

                        if ("_city".equals(keyword))
                        {
                            applies = baseValues != null && Segmentation.containsAny(segments, baseValues);
                        }
                        else if ("_region".equals(keyword))
                        {
                            applies = baseValues != null && Segmentation.containsAny(segments, baseValues);
                        }
                        else if ("_dormancy".equals(keyword))
                        {
                            // values hold the minimum and maximum dormancy, in seconds
                            final Iterator<?> pIt = segments.iterator();
                            // The first two values from the set's iterator serve as the lower and
                            // upper bound, so the set must hold at least two values.
                            final int pMin = (Integer) pIt.next();
                            final int pMax = (Integer) pIt.next();
                            final PushVideoPreferences prefs = ServiceBroker.getInstance().getService(PushVideoPreferences.class);
                            final long now = System.currentTimeMillis() / 1000;
                            // Seconds elapsed since the time stored under PREF_KEY_DORMANCY; when
                            // nothing is stored, the default is now, which gives 0.
                            final long nowTime = now - prefs.getLong("PREF_KEY_DORMANCY", now);

                            // Both bounds are exclusive, and a negative maximum means there is no
                            // upper limit. With min 3600 and max -1, 7200 seconds passes and 3600
                            // fails.
                            applies = pMin < nowTime && nowTime < pMax || pMin < nowTime && pMax < 0;
                        }
                        else if ("_language".equals(keyword))
                        {
                            // Compares the default locale's display language name with the rule's
                            // values; baseSegments is not consulted.
                            applies = segments.contains(Locale.getDefault().getDisplayLanguage());
                        }
                        else
                        {
                            applies = false;
                        }
                    }
                    else
                    {
                        applies = false;
                    }
                }
                else if (categoryNames.contains(target.getKey()))
                {
                    final String keyword = target.getKey();

                    if (!targets.isEmpty())
                    {
                        final Set<String> segments = targets.get(keyword);
                        final Double baseValues = AppCategoryBehavior.getCategoryShare(keyword);

                        final Iterator<?> pIt = segments.iterator();
                        // As with _dormancy, the first two iterated values serve as minimum and
                        // maximum, and both bounds are inclusive. A range of 0.2 to 0.5 passes a
                        // share of 0.5 but not 0.51.
                        final double pMin = (Double) pIt.next();
                        final double pMax = (Double) pIt.next();

                        applies = pMin <= baseValues && baseValues <= pMax;
                    }
                    else
                    {
                        applies = false;
                    }
                }
                else
                {
                    final String keyword = target.getKey();
                    // A rule on a key that baseSegments lacks fails outright instead of being
                    // skipped.
                    final Set<String> values = baseSegments.get(keyword);

                    if (baseSegments.containsKey(keyword))
                    {
                        // Copies the rule values so that retainAll leaves the descriptor's own
                        // rules unchanged.
                        final Set<String> intersection = new HashSet<String>(target.getValue());
                        intersection.retainAll(values);

                        // one overlap is all it takes
                        applies = intersection.size() > 0;
                    }
                    else
                    {
                        applies = false;
                    }
                }

                if (applies && !fallback || !applies && fallback)
                {
                    // outcome is decided, skip the remaining filters
                    break;
                }
            }

            if (!applies)
            {
                // Removal depends only on the last evaluated rule. A descriptor with no rules was
                // skipped above and always stays.
                it.remove();
                if (LogIncoming.enabled)
                {
                    LogIncoming.logDebug(Segmentation.tag, "Filtered out video that did not meet segmentation criteria: "
                            + descriptor);
                }
            }
        }
        return descriptors;
    }

    /**
     * Returns true as soon as one element of second is in first; an empty second gives false.
     */
    private static boolean containsAny(Set<?> first, Set<?> second)
    {
        for (Object value : second)
        {
            if (first.contains(value))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Narrows the getAll result in place through its key set view, keeping only the approved keys,
     * and returns that same map.
     */
    final Map<String, ?> readTargets(SharedPreferences preferences)
    {
        // keep only the approved segmentation keys from the settings
        final Set<String> segmentKeys = getSegmentationKeys();
        Map<String, ?> targets = preferences.getAll();

        targets.keySet().retainAll(segmentKeys);
        
        if (LogIncoming.enabled)
        {
            LogIncoming.logInfo(Segmentation.tag, "User initiated segmentation targets: " + targets);
        }
        
        return targets;
    }

    /**
     * Return read-only view of segmentation keys used to identify persistent segmentation values
     * @return read-only segmentation keys approved for persistence
     */
    final Set<String> getSegmentationKeys()
    {
        return Collections.unmodifiableSet(this.preferences.getStringSet(SEGMENTATION_KEYS_PREF));
    }

    /**
     * Collection values are copied into a new HashSet, and any other value becomes a one-element
     * set of its toString, so 5 becomes {"5"}. The result is a new mutable map.
     */
    static Map<String, Set<String>> toTargetSets(Map<String, ?> targetObjs)
    {
        final Map<String, Set<String>> targets = new HashMap<String, Set<String>>();
    
        for (Map.Entry<String, ?> targetEntry : targetObjs.entrySet())
        {
            if (targetEntry.getValue() instanceof Collection)
            {
                targets.put(targetEntry.getKey(), new HashSet<String>((Collection<String>)targetEntry.getValue()));
            }
            else
            {
                targets.put(targetEntry.getKey(), new HashSet<String>(Collections.singletonList(targetEntry.getValue().toString())));
            }
        }
    
        return targets;
    }

    /**
     * Return the current segmentation targets as updated by user and configuration.
     * @return recently saved segmentation targets
     */
    final Map<String, Set<String>> loadTargets()
    {
        // users and configurations update the key/value pairs stored in these values
        final Map<String, ?> targets = readTargets(PreferenceManager.getDefaultSharedPreferences(this.serviceBroker
                .context));
    
        return Segmentation.toTargetSets(targets);
    }

    @Override
    public final void onEvent(final int event, final int result, final Object object)
    {
        // SessionService registers this listener and schedules event 1001 when it stages the first
        // pending target.
        if (event == 1001 && result == 0)
        {
            // check if we need to distribute any cached segmentation updates
            synchronized (this.pendingTargets)
            {
                if (!this.pendingTargets.isEmpty())
                {
                	// Sends a copy because the staged map is cleared right after. Holding the lock
                	// stops SessionService from adding entries between the copy and the clear.
                	this.sessionService.updateSegmentationTargets(new HashMap<String, Set<String>>(this.pendingTargets));
                    this.pendingTargets.clear();
                    // The listener is removed only after a flush, so an event with nothing pending
                    // leaves it registered.
                    this.serviceBroker.getEventManager().removeListener(this);
                }
            }
        }
    }
}
