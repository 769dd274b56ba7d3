package com.sytatec.au.sdk.prefetch.scraper.bcov;

import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;
import com.sytatec.au.sdk.prefetch.scraper.VideoScraper;

import java.net.URL;
import java.util.List;

/**
 * Uses the Brightcove library API (find_video_by_id) to retrieve the renditions of a video
 */

public class BcovVideoScraper extends VideoScraper{

    /**
     * The token is cached per instance after the first policy lookup.
     */
    private String token;

    /**
     * Constructor
     * @param videoDescriptor A descriptor of the video with the given video ID
     */
    public BcovVideoScraper(UnifiedVideoDescriptor videoDescriptor) {
        super(videoDescriptor);
    }

    /**
     * Scrape for possible video downloading URLs
     * @param requestUrl Web URL with the video info request
     * @return List of downloading candidates
     */
    @Override
    public final List<ScrapedVideoDownloadCandidate> scrapeCandidates(URL requestUrl) {
        return this.requestCandidates(BcovVideoInfoResponse.class, requestUrl.toString());
    }

    /**
     * Build a reqest string for BrightCove which contains information about proper video download
     * URLs in it
     */
    @Override
    public final String buildRequestUrl(String videoId) {
        // The policy is consulted again on each call only while the token is null. An empty token
        // is cached and so is reported only once.
        if (token == null) {
            token = ServiceBroker.getInstance().getService(PolicyService.class).getPolicy().brightcoveToken;
            // A missing token is reported, but the URL is still built. A null token appears as the
            // text "null" through string concatenation.
            if(token == null || token.isEmpty()) {
                ServiceBroker.getInstance().getService(SensationService.class)
                        .reportUnrecoverableError(2006, "BrightCove token is missing", (String)null);
            }
        }
        // Uses the field this.videoId rather than the parameter; fetchCandidates passes that same
        // value. The commas in video_fields are percent-encoded as %2C.
        return "https://api.brightcove.com/services/library?command=find_video_by_id" +
                "&video_id=" + this.videoId + "&video_fields=id%2Cname%2CshortDescription%2ClongDescription%2CcreationDate%2CpublishedDate%2ClastModifiedDate%2Cversion%2ClinkURL%2ClinkText%2Ctags%2CcustomFields%2CcuePoints%2CvideoStillURL%2CvideoStill%2CthumbnailURL%2Cthumbnail%2ClogoOverlay%2CreferenceId%2Clength%2Ceconomics%2CplaysTotal%2CplaysTrailingWeek%2CFLVURL%2Crenditions%2CiOSRenditions%2CHDSRenditions%2ChdsManifestUrl%2CWVMRenditions%2CsmoothRenditions%2CsmoothManifestUrl%2CHLSURL%2CFLVFullLength%2CvideoFullLength%2Ccaptioning%2CadKeys%2CdigitalMaster%2ClogoOverlay%2CaccountId%2CitemState%2CstartDate%2CendDate%2CgeoFiltered%2CgeoFilteredCountries%2CgeoFilterExclude%2CsharedByExternalAcct%2CsharedToExternalAcct" +
                "&media_delivery=http&token=" + token;
    }
}
