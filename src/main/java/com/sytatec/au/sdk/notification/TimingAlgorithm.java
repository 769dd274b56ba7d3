package com.sytatec.au.sdk.notification;

import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

// Base class for the timing algorithms that decide when a notification should be shown.

public abstract class TimingAlgorithm {

	final static String className = TimingAlgorithm.class.getName();
	/**
	 * reason and detail are static, so every algorithm instance shares one reason; resetReason
	 * restores both defaults.
	 */
	static SensationBuilder.RICH_NOTIFICATION_SHOWN.REASON_SHOWN reason = SensationBuilder.RICH_NOTIFICATION_SHOWN.REASON_SHOWN.ISDK_NOTIFICATION_REASON_UNDEFINED;
	static String detail = "";

	abstract boolean isActive();

	// Normalise the "timeUntilDL" data point for the current time (x = 0) using its
	// average (index 2) and scale (index 3). Keys present in the context snapshot are skipped.

	public static Map<String, Double> scaleTimeUntilDownload( Map<String, ArrayList<Double>> allParamDataPoints ) {

		// The context snapshot is read once per call; its keys mark independent variables that are
		// never scaled.
		ContextCollectionService contextService = ServiceBroker.getInstance().getService( ContextCollectionService.class );
		Map<String, Integer> realTimePolicyData = contextService.getContextSnapshot();
		Map<String, Double> params = new HashMap<String, Double>();

		Set<String> realParamSet = realTimePolicyData.keySet();
		Set<String> locationParamSet = allParamDataPoints.keySet();

		for (String key: locationParamSet) {
			if( realTimePolicyData.containsKey( key ) ) { // this is an independent variable - dont do any scaling
				double normalisedPolicyValue = realTimePolicyData.get( key );
			}
			else
			{
				// Only "timeUntilDL" with exactly four data points is scaled, so other keys and
				// other list sizes are left out and the result can be empty.
				if ( key.equals("timeUntilDL") && allParamDataPoints.get( key ).size() == 4 ) {
					double average = allParamDataPoints.get( key ).get(2);
					double scale = allParamDataPoints.get( key ).get(3);
					// A zero scale is replaced by 1.0, giving just -average instead of an infinite
					// or NaN value.
					if( scale == 0 ) {
						LogIncoming.logWarning( className, "Zero scale, but will not divide by it." );
						scale = 1.0;
					}
					// Example: average 3.0 and scale 2.0 give (0 - 3.0) / 2.0 = -1.5.
					double normalisedValue = (0 - average) / scale; // 0 represents - now, we want the y value of this
					params.put( key, normalisedValue );
				}
			}
		}

		return params;
	}

	// For a table of data point lists, return a map with key-values at one index in the
	// data points array.
	public static Map<String, Double> valuesAtIndex( Map<String, ArrayList<Double>> values, int index ) {

		Map<String, Double> params = new HashMap<String, Double>();

		//  Copy the data for the requested index to the output map.
		Set<String> paramSet = values.keySet();
		for( String key: paramSet ) {
			// Every list must hold more than index elements, or get throws
			// IndexOutOfBoundsException.
			params.put( key, values.get( key ).get( index ) );
		}

		return params;
	}

	// Reset the reason and detail
	public static void resetReason() {
		reason = SensationBuilder.RICH_NOTIFICATION_SHOWN.REASON_SHOWN.ISDK_NOTIFICATION_REASON_UNDEFINED;
		detail = "";
	}

	// Get the reason
	public static SensationBuilder.RICH_NOTIFICATION_SHOWN.REASON_SHOWN getReason() {
		return reason;
	}
}
