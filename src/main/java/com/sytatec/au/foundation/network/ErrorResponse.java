package com.sytatec.au.foundation.network;

import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;

import java.util.Map;

/**
 * A failed api call: the HTTP status (or -5000 when the request itself failed) and the message.
 * HttpRestClient dispatches it as the payload of the failure event.
 */
public class ErrorResponse extends ApiResponse {

	public final int statusCode;
	public final String message;

	public ErrorResponse(int statusCode, String message) {
		this.statusCode = statusCode;
		this.message = message;
	}

	@Override
	public final EncodedMap<String, Object> toEncodedMap() {
		EncodedMap<String, Object> map = new EncodedMap<String, Object>();
		map.put("code", statusCode);
		map.put("message", message);
		return map;
	}

	/**
	 * Built from the failed call itself, never from a response body.
	 */
	@Override
	public final void loadFrom(Map<String, Object> rawData) {
	}

	@Override
	public String toString() {
		return "ErrorResponse " + statusCode + ": " + message;
	}
}
