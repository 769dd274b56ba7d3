/*
 * Request body for registering the app's push subscription. toEncodedMap writes six string fields
 * under snake_case keys, and loadFrom reads them back from the same keys, so an encoded request
 * loads into an equal object. The request names SubscriptionResponse as its reply type. It builds
 * a version 2 URI on a host string taken from ServiceBroker, with the path 'subscription' and the
 * access token added. equals and hashCode cover all six fields with null-safe checks, so requests
 * holding the same values compare equal and hash alike.
 */
package com.sytatec.au.sdk.push;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.util.Map;

/**
 * API request data object for the registration of our application
 * Request URL: v2/subscription
 */
public class SubscriptionRequest extends ApiRequest {

	private String accessToken;
	private String senderId;
	private String pushType;
	private String pushToken;
	private String appVersion;
	private String osVersion;

	/**
	 * These keys must match the ones in loadFrom, or a round trip would drop values.
	 */
	@Override public final EncodedMap<String,Object> toEncodedMap() {
		EncodedMap<String,Object> map = new EncodedMap<String,Object>();
		map.put("access_token", accessToken);
		map.put("sender_id", senderId);
		map.put("push_type", pushType);
		map.put("push_token", pushToken);
		map.put("app_version", appVersion);
		map.put("os_version", osVersion);
		return map;
	}

	@Override public final void loadFrom(Map<String,Object> map) {
		accessToken = (String)map.get("access_token");
		senderId = (String)map.get("sender_id");
		pushType = (String)map.get("push_type");
		pushToken = (String)map.get("push_token");
		appVersion = (String)map.get("app_version");
		osVersion = (String)map.get("os_version");
	}

	@Override
	public final Class<? extends ApiResponse> getResponseClass() {
		return SubscriptionResponse.class;
	}

	@Override
	public final IncomingURIBuilder createUriBuilder() {
		// The host is read from ServiceBroker each time a URI is built, not stored in the request.
		String host = ServiceBroker.getInstance().getPreferenceString();
		IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, host);
        builder.appendPath("subscription");
        builder.addAccessToken();
        return builder;
	}

	/**
	 * This and the two event types below are fixed numbers that do not depend on any field.
	 */
	@Override public final int getMethod() {
		return 2;
	}

	@Override public final int getFailureEventType() {
		return 1;
	}

	@Override public final int getSuccessEventType() {
		return 0;
	}

	/**
	 * Mixes all six fields with the multiply-by-31 scheme, counting null as 0, so with every field
	 * null the result is 31^6 = 887503681. A field compared in equals must also be mixed in here.
	 */
	@Override public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((accessToken == null) ? 0 : accessToken.hashCode());
		result = prime * result + ((appVersion == null) ? 0 : appVersion.hashCode());
		result = prime * result + ((osVersion == null) ? 0 : osVersion.hashCode());
		result = prime * result + ((pushToken == null) ? 0 : pushToken.hashCode());
		result = prime * result + ((pushType == null) ? 0 : pushType.hashCode());
		result = prime * result + ((senderId == null) ? 0 : senderId.hashCode());
		return result;
	}

	@Override public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// The classes must match exactly, so an instance of a subclass is never equal to a plain
		// SubscriptionRequest.
		if (getClass() != obj.getClass()) return false;
		SubscriptionRequest other = (SubscriptionRequest)obj;
		if (accessToken == null) {
			if (other.accessToken != null) return false;
		} else if (!accessToken.equals(other.accessToken)) return false;
		if (appVersion == null) {
			if (other.appVersion != null) return false;
		} else if (!appVersion.equals(other.appVersion)) return false;
		if (osVersion == null) {
			if (other.osVersion != null) return false;
		} else if (!osVersion.equals(other.osVersion)) return false;
		if (pushToken == null) {
			if (other.pushToken != null) return false;
		} else if (!pushToken.equals(other.pushToken)) return false;
		if (pushType == null) {
			if (other.pushType != null) return false;
		} else if (!pushType.equals(other.pushType)) return false;
		if (senderId == null) {
			if (other.senderId != null) return false;
		} else if (!senderId.equals(other.senderId)) return false;
		return true;
	}

	/**
	 * The labels use an 'm' prefix that the field names do not have.
	 */
	@Override public String toString() {
		return "SubscriptionRequest [mAccessToken=" + accessToken + ", mSenderId=" + senderId + ", mPushType=" + pushType + ", mPushToken=" + pushToken + ", mAppVersion=" + appVersion + ", mOsVersion=" + osVersion + "]";
	}
}
