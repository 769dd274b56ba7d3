/*
 * Scrapes a YouTube video info response for one download URL. scrapeCandidates fetches the text at
 * the URL built by buildRequestUrl, and parseStreamMap turns the url_encoded_fmt_stream_map
 * entries into an itag-to-URL map. The title is then pulled from the decoded body for logging
 * only, and a single itag is picked in the order 37, 22, 18. Any failure along the way leaves the
 * candidate URL null rather than returning no candidate.
 */
package com.sytatec.au.sdk.prefetch.scraper;

import android.net.Uri;
import android.util.Log;

import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.sytatec.au.foundation.tool.LogIncoming.enabled;
import static com.sytatec.au.foundation.tool.LogIncoming.logDebug;
import static com.sytatec.au.foundation.tool.LogIncoming.logInfo;
import static com.sytatec.au.foundation.tool.LogIncoming.logWarning;

/**
 * Scrapes download candidates from the YouTube video info request.
 */
public class YoutubeVideoScraper extends VideoScraper {

    private static final String tag = "YoutubeVideoScraper";

    /**
     * Constructor
     * @param videoDescriptor A descriptor of the video with the given video ID
     */
    public YoutubeVideoScraper(UnifiedVideoDescriptor videoDescriptor) {
        super(videoDescriptor);
    }

     /**
     * Build a reqest string for YouTube which contains information about proper video download
     * URLs in it
     */
    @Override
    public final String buildRequestUrl(String videoId) {
        // The videoId passed in is the one the base constructor stored with its youtube: prefix
        // removed, and the eurl parameter is sent empty.
        return "https://www.youtube.com/get_video_info?video_id=" + videoId +
                "&el=embedded&ps=default&eurl=";
    }

    /**
     * Parse a Youtube result string with possible video downloading candidates
     * @param body Web response body with possible video downloading candidates
     * @return Downloading candidates (format -> URL)
     */
    private <K> HashMap<String, String> parseStreamMap(String body) {
        HashMap<String, String> formatUrlMap = new HashMap<String, String>();
        ServiceBroker broker = ServiceBroker.getInstance();
        try{
            if(body == null) {
                return formatUrlMap;
            }
            String decoded = Uri.decode(body);
            if(decoded == null) {
                logWarning(tag, "Failed to decode youtube video info");
                return formatUrlMap;
            }
            // A dummy scheme and host turn the form-encoded body into a URI query, so
            // getQueryParameter can decode each field; for example, the body "status=ok&x=1"
            // yields the status "ok".
            Uri metaUrl = Uri.parse("http://bar/h?" + body);
            String status = metaUrl.getQueryParameter("status");
            // A body without a status field makes status null, so contains throws; the outer catch
            // then reports it with code 2006 and returns an empty map.
            if(status.contains("fail")) {
                String reason = metaUrl.getQueryParameter("reason");
                if(enabled) logWarning(tag, "Fail status for youtube video info request for " +
                        videoId + " Reason: " + reason);
                // The report carries the id, the reason and the whole body, and the caller gets an
                // empty map, which leaves its candidate URL null.
                Map<String, String> details = new HashMap<String, String>();
                details.put("video_id", videoId);
                details.put("reason", reason);
                details.put("body", body);
                SensationService sensationService = broker.getService(SensationService.class);
                sensationService.reportUnrecoverableErrorWithDetails(2006,
                        "Fail status for youtube video info request", details);
                return formatUrlMap;
            }
            String streamMap = metaUrl.getQueryParameter("url_encoded_fmt_stream_map");
            if (streamMap != null) {
                // The entries are comma-separated, and each is itself a form-encoded set of itag,
                // url and sig, parsed with the same dummy-URI trick as the body.
                String[] bits = streamMap.split(",");
                for (String stream : bits) {
                    try {
                        Uri streamUrl = Uri.parse("http://bar/h?" + stream);
                        String format = streamUrl.getQueryParameter("itag");
                        String sig = streamUrl.getQueryParameter("sig");
                        String url = streamUrl.getQueryParameter("url");
                        if (sig != null) {
                            url = url + "&signature=" + sig;
                        }
                        // Entries that lack an itag or a url are skipped, and a later entry with
                        // the same itag replaces the earlier one in the map.
                        if (format != null && url != null) {
                            formatUrlMap.put(format, url);
                        }
                    } catch (Exception e) {
                        // A failure in one entry is only logged, so the remaining entries are
                        // still parsed.
                        if(enabled) logWarning(tag, "URL parse failed", e);
                    }
                }
            } else {
                logWarning(tag,"url_encoded_fmt_stream_map is null");
            }
        } catch (Exception e) {
            // The outer catch reports code 2006 with the stack trace and returns whatever entries
            // were collected before the exception.
            if( broker != null) {
                SensationService sensationService = broker.getService(SensationService.class);
                sensationService.reportUnrecoverableError(2006,
                        "Failed to scrape video " + videoId, Log.getStackTraceString(e));
            }
            logWarning(tag, "", e);
        }
        return formatUrlMap;
    }

    /**
     * Get a video title an candidate URLs from the Youtube info request string
     * Then prioritize them by format
     * @param requestUrl Web URL with the video info request
     * @return A list of downloading candidates
     */
    @Override
    public final List<ScrapedVideoDownloadCandidate> scrapeCandidates(URL requestUrl) {
        // fetchText may return null, and in that case no parsing happens and the single candidate
        // gets a null URL.
        String body = HttpRestClient.fetchText(requestUrl.toString());

        String candidateUrl = null;
        // The prefix is joined to the id with no separator, so the id "abc" becomes "youtubeabc".
        String candidateVideoId = "youtube" + videoId;

        if(body != null) {

            // Add available download candidates
            HashMap<String, String> formatUrlMap = this.parseStreamMap(body);
            if (formatUrlMap.size() != 0) {
                String videoTitle = null;
                if (body != null) {
                    String decoded = URLDecoder.decode(body);
                    if(decoded == null) {
                        logWarning(tag, "Failed to decode youtube video title");
                    } else {
                        // When "&title=" is absent, indexOf gives -1 and idxStart becomes 6, which
                        // fails the check below. For "a=1&title=My Clip&b=2", idxStart points at
                        // "My Clip", and splitting at "&" keeps only that value. A title in the
                        // first field, with no leading "&", is not found.
                        int idxStart = decoded.indexOf("&title=") + 7;
                        if (idxStart >= 7) {
                            String[] chunks = decoded.substring(idxStart).split("&");
                            if(enabled) logInfo(tag, "Got youtube video title " + chunks[0]);
                            videoTitle = chunks[0];
                        } else {
                            logWarning(tag, "Failed to get youtube video title");
                        }
                    }
                } else {
                    logWarning(tag, "Failed to get youtube body");
                }
                if(enabled) logDebug(tag, "title:" + videoTitle);
                int targetFormat = -1;
                // Both isAtLeast checks compare 1080p with itself or with 720p, so they always
                // pass. The choice is therefore itag 37, then 22, then 18; a map holding only
                // other itags leaves candidateUrl null.
                if (Quality.QUALITY_1080p.isAtLeast(Quality.QUALITY_1080p) && formatUrlMap.containsKey("37")){
                    targetFormat = 37;
                    candidateUrl = formatUrlMap.get("37");
                } else if (Quality.QUALITY_1080p.isAtLeast(Quality.QUALITY_720p) && formatUrlMap.containsKey("22")) {
                    candidateUrl = formatUrlMap.get("22");
                    targetFormat = 22;
                } else if (formatUrlMap.containsKey("18")) {
                    candidateUrl = formatUrlMap.get("18");
                    targetFormat = 18;
                }
                // A value of -1 means none of the three preferred itags was found.
                if(enabled) logDebug(tag, "Found format " + targetFormat);
            }
        }
        // Make a list of candidates
        ScrapedVideoDownloadCandidate candidate =
                new ScrapedVideoDownloadCandidate(candidateUrl, candidateVideoId);
        // The list holds exactly one candidate, whose URL is null when the fetch failed, parsing
        // found nothing, or no preferred itag was present.
        List<ScrapedVideoDownloadCandidate> list = new ArrayList<>();
        list.add(candidate);
        return list;
    }

}
