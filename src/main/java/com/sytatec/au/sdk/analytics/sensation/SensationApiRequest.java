/*
 * Sends encoded sensor data with an access token to the "sensation" path of API version 2 and
 * reads the reply as JSON. The request can be encoded but not rebuilt from a map.
 */
package com.sytatec.au.sdk.analytics.sensation;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.encodable.RawString;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.util.Map;

/**
 * {@link ApiRequest} to make a request to the sensation API.
 */
class SensationApiRequest extends ApiRequest {
    private String accessToken;
    private RawString sensorData;

    SensationApiRequest(String token, RawString data) {
        this.accessToken = token;
        this.sensorData = data;
    }

    @Override public final EncodedMap<String, Object> toEncodedMap() {
        EncodedMap<String, Object> toReturn = new EncodedMap<String, Object>();
        // The token goes both into the body and into the URI builder below.
        toReturn.put("sensor", sensorData);
        toReturn.put("access_token", accessToken);
        return toReturn;
    }

    @Override public final void loadFrom(Map<String, Object> serializableMap) {
        // This always throws, so a stored copy of this request cannot be loaded back.
        throw new RuntimeException("De-serialization of sensation request is unsupported");
    }

    @Override public final IncomingURIBuilder createUriBuilder() {
        IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, accessToken);
        builder.appendPath("sensation");
        return builder;
    }

    @Override public final Class<? extends ApiResponse> getResponseClass() {
        // Each reply is parsed as a JSONResponse.
        return JSONResponse.class; //expecting a json response
    }

    @Override public final int getMethod() {
        return 8;
    }

    @Override public final int getFailureEventType() {
        return 2;
    }

    @Override public final int getSuccessEventType() {
        return 0;
    }
}
