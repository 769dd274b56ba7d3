/*
 * Builds the Ooyala authorization request URL for an embed code and passes the OoyalaAuthResponse
 * class with a URL string to the inherited requestCandidates. The pCode that the URL needs is
 * taken from PolicyService on first use and kept in a field.
 */
package com.sytatec.au.sdk.prefetch.scraper.ooyala;

import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;
import com.sytatec.au.sdk.prefetch.scraper.VideoScraper;

import java.net.URL;
import java.util.List;

/**
 * Scraper performs required HTTP network request and parses the response data to retrieve information
 * required for downloading the video asset itself.
 * This is special version handling response from Ooyala video service
 */
public class OoyalaVideoScraper extends VideoScraper {

	public static final String TAG = OoyalaVideoScraper.class.getSimpleName();
	/**
	 * Stays null, and is looked up again on the next call, while the policy supplies none.
	 */
	private String pCode;

	public OoyalaVideoScraper(UnifiedVideoDescriptor videoDescriptor) {
		super(videoDescriptor);
	}

	@Override public final List<ScrapedVideoDownloadCandidate> scrapeCandidates(URL url) {
		return requestCandidates(OoyalaAuthResponse.class, url.toString());
	}

	@Override public final String buildRequestUrl(String embedCode) {

		if (pCode == null) {
			PolicyService policyService = ServiceBroker.getInstance().getService(PolicyService.class);
			pCode = policyService.getPolicy().ooyalaPcode;
		}

		String url = null;

		// The URL is the fixed authorization prefix, then pCode, a slash and the embed code,
		// followed by a query asking for mp4 formats; pCode P and embed code E end in
		// embed_code/P/E?domain=...&supportedFormats=mp4.
		if (pCode != null) {
			StringBuilder urlBuilder = new StringBuilder("http://player.ooyala.com/sas/player_api/v1/authorization/embed_code/");
			urlBuilder.append(pCode);
			urlBuilder.append("/");
			urlBuilder.append(embedCode);
			urlBuilder.append("?domain=www.ooyala.com&supportedFormats=mp4");
			url = urlBuilder.toString();
			if(LogIncoming.enabled){
				LogIncoming.logDebug(TAG, "Authorization URL: " + url);
			}
		} else {
			if(LogIncoming.enabled){
				LogIncoming.logWarning(TAG, "PCode is missing. Unable to scrape videos");
			}
			// Without a pCode the method reports error 2006 and returns null, so callers receive a
			// null URL.
			SensationService sensationService = ServiceBroker.getInstance().getService(SensationService.class);
			sensationService.reportUnrecoverableError(2006,"PCode is missing. Unable to scrape videos", (String)null);
		}

		return url;
	}
}
