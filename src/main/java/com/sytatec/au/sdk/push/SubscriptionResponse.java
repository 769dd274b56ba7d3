/*
 * Holds the subscription id returned by the server, kept under 'subscription_id' inside a nested
 * 'subscription' map; toEncodedMap writes that nesting and loadFrom reads it, so the two mirror
 * each other.
 */
package com.sytatec.au.sdk.push;

import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;

import java.util.Map;

/**
 * API response for the registration of our application
 */
public class SubscriptionResponse extends ApiResponse {

	/**
	 * Server ID of the subscription profile
	 */
	public long subscriptionId;

	@Override public final EncodedMap<String,Object> toEncodedMap() {
		EncodedMap<String,Object> map = new EncodedMap<String,Object>();
		EncodedMap<String,Object> facebookMap = new EncodedMap<String,Object>();
		facebookMap.put("subscription_id", subscriptionId);
		map.put("subscription", facebookMap);
		return map;
	}

	@Override public final void loadFrom(Map<String,Object> map) {
		// The id is read only from the nested map, and other top-level keys are ignored.
		Map<String,Object> facebookMap = (Map<String,Object>)map.get("subscription");
		subscriptionId = EncodingUtils.getLong(facebookMap, "subscription_id");
	}

	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XORing its high and low halves, so id 5 gives 31 + 5
		// = 36.
		result = prime * result + (int)(subscriptionId ^ (subscriptionId >>> 32));
		return result;
	}

	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SubscriptionResponse other = (SubscriptionResponse)obj;
		return subscriptionId == other.subscriptionId;
	}

	@Override public String toString() {
		return "SubscriptionResponse [mSubscriptionId=" + subscriptionId + "]";
	}

}
