/*
 * Describes one page request for the dynamic video feed. The feed service builds it from an access
 * token and a bookmark, and it becomes a version-2 "feed" URL carrying limit, token and an
 * optional bookmark. Its success and failure event types, 0 and 1, are the ones the service treats
 * as dynamic results. toEncodedMap and loadFrom carry only limit and bookmark, so the token never
 * passes through the encoded map.
 */
package com.sytatec.au.foundation.feed;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.util.Map;

/**
 * This class handles HTTP request parameters and builds the URL.
 */
public class FeedRequest extends ApiRequest {
    private int limit;
    private String accessToken;
    private String bookmark;

    /**
     * Leaves limit at 0 and both strings null; loadFrom can fill limit and bookmark afterwards,
     * but accessToken stays null.
     */
    public FeedRequest() {
    }

    /**
     * Every instance made here asks for 25 videos per page, and a null bookmark leaves the
     * bookmark parameter out of the URL.
     */
    FeedRequest(String accessToken, String bookmark) {
        this.limit = 25;
        this.accessToken = accessToken;
        this.bookmark = bookmark;
    }

    @Override
    public final EncodedMap<String, Object> toEncodedMap() {
        EncodedMap<String, Object> map = new EncodedMap<>();
        map.put("limit", limit);
        map.put("bookmark", bookmark);
        return map;
    }

    @Override
    public final void loadFrom(Map<String, Object> map) {
        // The Integer cast is unboxed into an int, so a missing "limit" entry throws
        // NullPointerException and a non-Integer value throws ClassCastException.
        limit = (Integer) map.get("limit");
        bookmark = (String) map.get("bookmark");
    }

    @Override
    public final IncomingURIBuilder createUriBuilder() {
        IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, accessToken);
        builder.appendPath("feed");
        // The limit is sent as text, e.g. 25 becomes the query value "25".
        builder.addAccessToken().addQueryParameter("limit", String.valueOf(limit));
        // Without a bookmark the parameter is left out entirely rather than sent empty.
        if (bookmark != null) {
            builder.addQueryParameter("bookmark", bookmark);
        }
        return builder;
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
        return 1;
    }

    @Override
    public final int getSuccessEventType() {
        return 0;
    }

    /**
     * Hashes only bookmark and limit, matching equals, so two requests that differ only in
     * accessToken compare equal and share a hash code.
     */
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        result = prime * result + ((bookmark == null) ? 0 : bookmark.hashCode());
        result = prime * result + limit;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        FeedRequest other = (FeedRequest) obj;
        if (bookmark == null) {
            if (other.bookmark != null) {
                return false;
            }
        } else if (!bookmark.equals(other.bookmark)) {
            return false;
        }
        return limit == other.limit;
    }

    @Override
    public String toString() {
        return "FeedRequest [mLimit=" + limit + ", mAccessToken=" + accessToken + ", mBookmark=" + bookmark + "]";
    }
}
