package com.sytatec.au.sdk.prefetch.scraper.ooyala;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.sdk.prefetch.ScrapedVideoDownloadCandidate;

import java.util.List;

/**
 * Interface representing authorization data that authorizes scraping of video assets from different video services
 */
public interface ScrapingAuthResponse extends Encodable {

	/**
	 * Returns list of candidates that represents all the possible video urls
	 * @param  token - Key of the video in the authorization data
	 * @return       <code>List</code> of <code>ScrapedVideoDownloadCandidate</code> objects populated with video download urls
	 */
	List<ScrapedVideoDownloadCandidate> getDownloadCandidates(String token);
}
