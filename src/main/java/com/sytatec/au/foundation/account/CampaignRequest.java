/*
 * Describes an API request for campaign data. It builds a version-2 URI with the 'campaign' path
 * and the access token added, and names JSONResponse as the answer type. It reports event type 0
 * on success and 1 on failure. toEncodedMap returns null and loadFrom throws, so this request
 * cannot be turned into a map or rebuilt from one.
 */
package com.sytatec.au.foundation.account;

import com.sytatec.au.foundation.encodable.ApiRequest;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.JSONResponse;
import com.sytatec.au.foundation.network.IncomingURIBuilder;

import java.util.Map;

public class CampaignRequest extends ApiRequest {

    // ------------------------------------------------------------------------
    // 1 - Fields
    // ------------------------------------------------------------------------

    private String accessToken;

    // ------------------------------------------------------------------------
    // 2 - Constructors
    // ------------------------------------------------------------------------

    public CampaignRequest() {
    }

    /**
     * The no-argument constructor leaves the token null, and that null is what reaches the URI
     * builder.
     */
    public CampaignRequest(String accessToken) {
        super();
        this.accessToken = accessToken;
    }

    // ------------------------------------------------------------------------
    // 3 - Methods
    // ------------------------------------------------------------------------

    @Override
    public final EncodedMap<String, Object> toEncodedMap() {
        return null;
    }

    @Override
    public final void loadFrom(Map<String, Object> payload) {
        // Throws on every call, so this type can never be rebuilt from a decoded map.
        throw new RuntimeException("De-serialization is not supported");
    }

    @Override
    public final Class<? extends ApiResponse> getResponseClass() {
        return JSONResponse.class;
    }

    @Override
    public final IncomingURIBuilder createUriBuilder() {
        IncomingURIBuilder builder = new IncomingURIBuilder(IncomingURIBuilder.ApiVersion.API_VERSION_2, this.accessToken);
        builder.appendPath("campaign");
        builder.addAccessToken();
        return builder;
    }

    @Override
    public final int getMethod() {
        return 11;
    }

    @Override
    public final int getFailureEventType() {
        return 1;
    }

    @Override
    public final int getSuccessEventType() {
        return 0;
    }

    @Override
    public String toString() {
        return "CampaignRequest{" +
                "mAccessToken='" + accessToken + '\'' +
                '}';
    }
}
