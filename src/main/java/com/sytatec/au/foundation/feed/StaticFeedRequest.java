/*
 * Wraps a fully formed static feed URL as a request, and the stored ETag is read when it is built.
 * buildUri returns that URL directly, so neither a URI builder nor encoded parameters are used.
 * Its results reach the feed service as event types 3 and 4.
 */
package com.sytatec.au.foundation.feed;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.network.IncomingURIBuilder;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.net.URI;
import java.util.Map;

public class StaticFeedRequest extends ApiRequest {
    private final String staticFeedUrl;

    public StaticFeedRequest(String url) {
        this.staticFeedUrl = url;
        // ETag stored from the last static feed response
        this.endpoint = ServiceBroker.getInstance().getService(PushVideoPreferences.class).getString("PREF_KEY_STATIC_FEED_ETAG");
    }

    @Override
    public final EncodedMap<String, Object> toEncodedMap() {
        // No parameter map is produced; the request is defined by its URL alone.
        return null;
    }

    @Override
    public final void loadFrom(Map<String, Object> params) {
        throw new RuntimeException("De-serialization is not supported");
    }

    @Override
    public final IncomingURIBuilder createUriBuilder() {
        return null;
    }

    @Override
    public final URI buildUri() {
        // URI.create throws IllegalArgumentException when the stored string is not a valid URI,
        // such as one containing a space.
        return URI.create(this.staticFeedUrl);
    }

    @Override
    public final Class<? extends ApiResponse> getResponseClass() {
        return JSONResponse.class;
    }

    @Override
    public final int getMethod() {
        return 4;
    }

    @Override
    public final int getFailureEventType() {
        return 4;
    }

    @Override
    public final int getSuccessEventType() {
        // Events 3 and 4 tell a static feed's answer from FeedRequest's, which uses 0 and 1.
        return 3;
    }

    @Override
    public String toString() {
        return "StaticFeedRequest [mStaticFeedUrl=" + staticFeedUrl + "]";
    }
}
