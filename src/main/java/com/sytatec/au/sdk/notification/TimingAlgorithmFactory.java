/*
 * Holds one static timing algorithm set by create and answers queries about it; until create runs,
 * getReasonCode gives the undefined reason's code and getRuleBasedName gives null.
 */
package com.sytatec.au.sdk.notification;

import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;

public class TimingAlgorithmFactory {

	static TimingAlgorithm algorithm = null;

	// Creates the timing algorithm.
	static TimingAlgorithm create( ) {
		ServiceBroker.getInstance().getService( PolicyService.class ).getPolicy();

		// Each call replaces the shared instance with a new ReinforcementTiming.
		algorithm = new ReinforcementTiming();

		return algorithm;
	}

	static TimingAlgorithm getAlgorithm() {
		return algorithm;
	}

	// Return a reason code reported by the timing algorithm.
	public static int getReasonCode() {
		SensationBuilder.RICH_NOTIFICATION_SHOWN.REASON_SHOWN reason = SensationBuilder.RICH_NOTIFICATION_SHOWN.REASON_SHOWN.ISDK_NOTIFICATION_REASON_UNDEFINED;

		if( algorithm != null ) {
			// The reason is static on TimingAlgorithm, so it is shared rather than kept per
			// instance.
			reason = TimingAlgorithm.getReason();
		}

		return reason.reason;
	}

	public static String getRuleBasedName() {
		String name = null;
		
		if (algorithm!=null && algorithm instanceof RuleBasedTiming)
			name = RuleBasedTiming.getLastRule();

		return name;
	}
}
