/*
 * Turns a decoded Brightcove response into download candidates. loadFrom keeps the map's
 * "renditions" list, and getDownloadCandidates builds one candidate per rendition from its url,
 * frameWidth and encodingRate, with the id "bcov" joined to the videoId. toEncodedMap is not
 * supported and throws.
 */
package com.sytatec.au.sdk.prefetch.scraper.bcov;

import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;
import com.sytatec.au.sdk.prefetch.scraper.ooyala.ScrapingAuthResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Decodes a Brightcove video info response into download candidates
 */

public class BcovVideoInfoResponse implements ScrapingAuthResponse {

    private List<Map<String, Object>> renditions;

    @Override
    public final List<ScrapedVideoDownloadCandidate> getDownloadCandidates(String videoId) {
         List<ScrapedVideoDownloadCandidate> downloadCandidates = new ArrayList<>();
         // If no renditions were loaded, the result is an empty list rather than null.
         if (this.renditions != null) {
             for (Map<String, Object> rendition : this.renditions) {
                 String url = (String) rendition.get("url");
                 // A missing frameWidth or encodingRate fails on unboxing, and a non-Integer value
                 // fails the cast. VideoScraper.requestCandidates catches either failure, reports
                 // it with code 2006 and returns null.
                 int width = (Integer) rendition.get("frameWidth");
                 int quality = (Integer) rendition.get("encodingRate");
                 downloadCandidates.add(new ScrapedVideoDownloadCandidate(url , "bcov" + String.valueOf(videoId), width, quality));
             }
         }
        return downloadCandidates;
    }

    @Override
    public final EncodedMap<String, Object> toEncodedMap() {
        throw new RuntimeException("Not implemented");
    }

    @Override
    public final void loadFrom(Map<String, Object> map) {
        if (map != null) {
            // A null map leaves renditions as it was, and an unchecked cast stores whatever object
            // sits under "renditions".
            this.renditions = (List<Map<String, Object>>) map.get("renditions");
        }
    }
}
