/*
 * Parses Ooyala's authorization reply, a map from embed code to that code's authorization data,
 * and turns one embed code's streams into download candidates. loadFrom must run first, because it
 * fills the authorizations field that getDownloadCandidates reads. It also checks the 'authorized'
 * flag of the first entry and reports error 2006 when that flag is false. getDownloadCandidates
 * keeps only MP4 streams, base64-decodes each URL, and reports the same code when it finds
 * nothing.
 */
package com.sytatec.au.sdk.prefetch.scraper.ooyala;

import android.util.Base64;

import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Data structure that represents response from Ooyala that authorizes scraping app to stream videos from this service
 */
public class OoyalaAuthResponse implements ScrapingAuthResponse {

	private final static String TAG = OoyalaAuthResponse.class.getSimpleName();

	/**
	 * Authorization data keyed by Ooyala embed code
	 */
	private Map<String,Map<String,Object>> authorizations;

	@Override public final EncodedMap<String,Object> toEncodedMap() {
		throw new RuntimeException("Not implemented");
	}

	@Override public final void loadFrom(Map<String,Object> map) {
		authorizations = (Map<String,Map<String,Object>>)map.get("authorization_data");

		// Only the first key's entry decides the authorized check, and which key comes first
		// follows the iteration order of the supplied map.
		String firstKey = authorizations.keySet().iterator().next();
		Map<String, Object> authorization = getAuthorization(firstKey);

		if (!(Boolean)authorization.get("authorized")) {
			if(LogIncoming.enabled){
				LogIncoming.logError(TAG, "Oooyala authorization failed: " + authorizations);
			}
			// A failed check is reported, not thrown, so the object stays loaded and
			// getDownloadCandidates can still be called.
			SensationService sensationService = ServiceBroker.getInstance().getService(SensationService.class);
			sensationService.reportUnrecoverableErrorWithDetails(2006, "Ooyala authorization failed", authorizations);
		}
	}

	private Map<String, Object> getAuthorization(String embedCode) {
		return authorizations.get(embedCode);
	}

	@Override public final List<ScrapedVideoDownloadCandidate> getDownloadCandidates(String embedCode) {

		List<ScrapedVideoDownloadCandidate> candidates = new ArrayList<ScrapedVideoDownloadCandidate>();
		ScrapedVideoDownloadCandidate current;
		Map<String, Object> authorization = getAuthorization(embedCode);

		// An embed code missing from the map, or an entry without 'streams', skips the loop and
		// falls through to the empty-list report below.
		if (authorization != null) {
			List<Map<String, Object>> streams = (List<Map<String, Object>>) authorization.get("streams");

			if (streams != null) {
				for (Map<String, Object> stream : streams) {
					// Reset for each stream so that a non-MP4 stream adds nothing instead of
					// adding the previous candidate again.
					current = null;
					String deliveryType = (String) stream.get("delivery_type");
					// Take only MP4 streams
					if (OoyalaDeliveryType.MP4.mResponseAttributeKey.equals(deliveryType)) {
						Map<String, String> urlInfoMap = (Map<String, String>) stream.get("url");
						// The stream URL is sent as a base64-encoded string.
						String url = new String(Base64.decode(urlInfoMap.get("data"), 0));
						int videoBitrate = (Integer) stream.get("video_bitrate");
						int width = (Integer) stream.get("width");

						// The second argument is 'ooyala' joined to the embed code, so embed code
						// abc gives ooyalaabc.
						current = new ScrapedVideoDownloadCandidate(url, "ooyala" + embedCode, width, videoBitrate);
						if(LogIncoming.enabled){
							LogIncoming.logDebug(TAG, "Found download candidate: " + current);
						}
					}

					if (current != null) {
						candidates.add(current);
					}
				}
			}
		}

		// An empty list is still returned, never null, after the report carries the whole
		// authorization map.
		if (candidates.isEmpty()) {
			if(LogIncoming.enabled){
				LogIncoming.logError(TAG, "No assets for Ooyala embed code: " + authorizations);
			}
			SensationService sensationService = ServiceBroker.getInstance().getService(SensationService.class);
			sensationService.reportUnrecoverableErrorWithDetails(2006,"No assets for Ooyala embed code", authorizations);
		}

		return candidates;
	}

	enum OoyalaDeliveryType {

		HLS("hls"), MP4("mp4");

		/**
		 * Compared with each stream's 'delivery_type' value.
		 */
		String mResponseAttributeKey;

		private OoyalaDeliveryType(String responseAttributeKey) {
			mResponseAttributeKey = responseAttributeKey;
		}
	}
}
