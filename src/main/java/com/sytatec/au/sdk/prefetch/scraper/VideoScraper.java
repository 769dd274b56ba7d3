package com.sytatec.au.sdk.prefetch.scraper;

import android.util.Log;

import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;
import com.sytatec.au.sdk.prefetch.scraper.ooyala.ScrapingAuthResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import static com.sytatec.au.foundation.tool.LogIncoming.enabled;
import static com.sytatec.au.foundation.tool.LogIncoming.logDebug;
import static com.sytatec.au.foundation.tool.LogIncoming.logInfo;
import static com.sytatec.au.foundation.tool.LogIncoming.logVerbose;
import static com.sytatec.au.foundation.tool.LogIncoming.logWarning;

/**
 * Responsible for extracting video download candidates for a given video descriptor
 */
public abstract class VideoScraper {

    protected static final String logTag = "VideoScraper";
    protected final String videoId;

    /**
     * Scrapes candidates for the specified video
     * @param videoDescriptor the video to retrieve candidates for
     */
    public VideoScraper(UnifiedVideoDescriptor videoDescriptor) {
        if (enabled) logDebug(logTag, "Video: " + videoDescriptor);

        // Only the first matching prefix in this order is handled, and it may appear anywhere in
        // the id. replace removes every occurrence, e.g. "youtube:abc" becomes "abc".
        String videoId = videoDescriptor.getVideoId();
        if (videoId.contains("youtube:")) {
            this.videoId = videoId.replace("youtube:", "");
        } else if (videoId.contains("instagram:")) {
            this.videoId = videoId.replace("instagram:", "");
        } else if (videoId.contains("ooyala:")) {
            this.videoId = videoId.replace("ooyala:", "");
        } else if (videoId.contains("bcov:")) {
            this.videoId = videoId.replace("bcov:", "");
        } else {
            this.videoId = videoId;
        }
    }

    /**
     * Builds a URL for the video info request.
     * @param videoId Video Id that returns a response with possible downloading candidates
     * @return URL for the video info request
     */
    public abstract String buildRequestUrl(String videoId);

    /**
     * Implemented by a child class.
     * This function is responsible for parsing raw body web response and creating a list of
     *      ScrapedVideoDownloadCandidate
     * @param requestUrl A URL used to get the response text with possible downloading candidates
     * @return List of download candidates
     */
    public abstract List<ScrapedVideoDownloadCandidate> scrapeCandidates(URL requestUrl);

    /**
     * Basic workflow of the scraper. It prepares the URL for video info request, requests for
     *      response text, and scraping it for possible downloading candidates
     * @return List of possible downloading candidates
     * @throws MalformedURLException URL is malformed.
     */
    public final List<ScrapedVideoDownloadCandidate> fetchCandidates() throws MalformedURLException {
        // The subclass builds the request from the stripped id. The URL constructor can throw
        // MalformedURLException before any request is made.
        String strUrl = this.buildRequestUrl(this.videoId);
        URL url = new URL(strUrl);
        return this.scrapeCandidates(url);
    }

    /**
     * Request downloading candidates and parsing a web response
     * @param responseClass Parser able to read a specific response text format
     * @param requestPath Web URL to receive the response text
     * @return List of downloading candidates
     */
    protected final List<ScrapedVideoDownloadCandidate> requestCandidates(Class<? extends
            ScrapingAuthResponse> responseClass, String requestPath) {
        // Access tokens in the query are masked before logging
        logInfo(logTag, "Request path: " + requestPath.replaceAll("token=[^&]*", "token=***"));

        // A null or empty body gives null rather than an empty list, so callers must handle null.
        String body = HttpRestClient.fetchText(requestPath);
        if(body == null || body.isEmpty()) {
                return null;
        }
        if(enabled) logVerbose(logTag,"body:" + body);

        // Any exception from JSON decoding or from candidate extraction is caught below, and the
        // method then returns null.
        try {
            ScrapingAuthResponse scrapingAuth =
                    EncodingUtils.fromJson(body, responseClass);
            List<ScrapedVideoDownloadCandidate> candidates =
                    scrapingAuth.getDownloadCandidates(videoId);

            if(enabled) logDebug(logTag, videoId + " video download candidates: " + candidates);

            return candidates;

        } catch (Exception e) {

            // The failure is logged when logging is enabled, and always reported with code 2006.
            if(enabled) {
                logWarning(logTag,
                        "Failed to scrape " + videoId + " using " + responseClass.getSimpleName(), e);
            }
            SensationService sensationService = ServiceBroker.getInstance().
                    getService(SensationService.class);
            sensationService.reportUnrecoverableError(2006,
                    "Failed to scrape " + " video " + videoId + " using " + responseClass.getSimpleName(), Log.getStackTraceString(e));
        }
        return null;
    }
}
