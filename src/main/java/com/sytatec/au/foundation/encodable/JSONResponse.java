/*
 * An ApiResponse whose loadFrom ignores the data and whose toEncodedMap returns null, so body is
 * never filled here.
 */
package com.sytatec.au.foundation.encodable;

import java.util.Map;

public final class JSONResponse extends ApiResponse {
	public JSONResponse() {}
	
	public String body;

	
	@Override
	public final void loadFrom(Map<String, Object> values) {
	}
	
	@Override
	public final EncodedMap<String, Object> toEncodedMap() {
		return null;
	}
}
