/*
 * Describes the request that fetches the Policy: it builds an API version 2 URI with the "policy"
 * path and the access token, and names Policy as the class the response is decoded into. It sends
 * no body, and decoding it directly is refused.
 */
package com.sytatec.au.foundation.policy;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.util.Map;

public class PolicyRequest extends ApiRequest {

	private String accessToken;
	
	@SuppressWarnings("unused")
	PolicyRequest() {} // hide empty constructor
	
	public PolicyRequest(final String token) {
		this.accessToken = token;
	}

	@Override
	public final void loadFrom(Map<String, Object> myMap) {
		// Requests are only sent, never decoded, so any attempt fails at once.
		throw new RuntimeException("De-serialization is not supported");
	}

	@Override
	public final IncomingURIBuilder createUriBuilder() {
		// The token is handed to the builder here, and the path segment is appended before the
		// result of addAccessToken is returned.
		IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, accessToken);
        builder.appendPath("policy");
        return builder.addAccessToken();
	}

	@Override
	public final Class<? extends ApiResponse> getResponseClass() {
		return Policy.class;
	}
	
	@Override
	public String toString() {
		return "PolicyRequest [mAccessToken=" + accessToken + "]";
	}

	@Override
	public final EncodedMap<String, Object> toEncodedMap() {
		// Null here means the request has no encoded body.
		return null;
	}

	@Override
	public final int getMethod() {
		return 6;
	}

	@Override
	public final int getFailureEventType() {
		return 1;
	}

	@Override
	public final int getSuccessEventType() {
		return 0;
	}
}
