package com.sytatec.au.foundation.encodable;

import com.sytatec.au.foundation.network.IncomingURIBuilder;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.Hardware;

import java.net.URI;

public abstract class ApiRequest implements Encodable {
	protected String endpoint;

	protected abstract IncomingURIBuilder createUriBuilder();

	public abstract Class<? extends ApiResponse> getResponseClass();

	public abstract int getMethod();

	public abstract int getFailureEventType();

	public abstract int getSuccessEventType();

	/**
	 * Builds the URI of the request
	 * @return
	 * 		the request URI, or null if there is no URI builder
	 */
	public URI buildUri() {
		URI uri = null;
		IncomingURIBuilder builder = createUriBuilder();

		if (builder != null) {

			// add the wifi to api request
			builder.addQueryParameter("wifi", (ServiceBroker.getInstance().getService(Hardware.class).isWifiConnected())? "1" : "0");

			uri = builder.build();
		}
		return uri;
	}
	
	public final String getEndpoint() {
		return this.endpoint;
	}
}
