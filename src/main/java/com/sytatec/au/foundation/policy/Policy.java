/*
 * Holds the client configuration that arrives as a nested map under the "policy" key, and can
 * encode it back into the same shape. loadFrom hands each named section (branding, player, storage
 * and so on) to a reader that fills one group of fields. toEncodedMap has a matching writer for
 * each section using the same keys, so a field added on one side needs the same key on the other
 * or it will not survive a round trip. A section absent from the input leaves its fields as they
 * were: the Java defaults, the initializers here, or values from an earlier load. allowsCapture,
 * minimumInterval and isStaticFeed answer questions about the loaded values, and equals/hashCode
 * compare the fields one by one.
 */
package com.sytatec.au.foundation.policy;

import android.util.Pair;

import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.DeepLinkAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mutable holder: loadFrom reassigns fields in place, so one instance can be refreshed from a
 * newer response instead of being rebuilt.
 */
public class Policy extends ApiResponse {
	
	/**
	 * Package-visible and carried only through the branding section, together with footer and
	 * app_name.
	 */
	String logo;
	public String footer;
	public String ooyalaPcode;
	public String brightcoveToken;
	public int videos;
	public int videosMb;
	public int unwatchedVideos;
	/**
	 * The private fields here and below are reachable only through encoding, decoding and
	 * equals/hashCode.
	 */
	private int unwatchedVideosMb;
	private String storageAlgorithm;
	public boolean delayWhileIdle;
	private boolean userNever;
	private boolean useLearning;
	private boolean useRLearning;
	private boolean useContextBias;
	
	/**
	 * Read by casting the decoded value to ArrayList, so the decoder must produce an ArrayList
	 * here or loadFrom throws ClassCastException.
	 */
	public ArrayList<String> contextBiasRules;
	/**
	 * Both pairs go through EncodedMap.putPair and EncodingUtils.getPair under the "interval" and
	 * "curfew" keys, and stay null until a notification section is loaded.
	 */
	public Pair<Integer, Integer> notificationInterval;
	public Pair<Integer, Integer> curfew;
	// second: seconds a fully presented video is kept after its last presentation
	public Pair<Integer, Integer> presentedVideoLifetime = new Pair<Integer, Integer>(0, 86400);
	/**
	 * Keys are Integer, unlike the String-keyed maps around it; the cast in readNotification does
	 * not check element types.
	 */
	public Map<Integer, Integer> bootstrapWeights;
	public Map<String, ArrayList<Double>> globalModelParams;
	public int samplingInterval;
	private boolean captureUnlock;
	public int defaultInterval;
	public List<Integer> anyNetwork;
	/**
	 * Maps a name to an interval; must be non-null before minimumInterval is called, since that
	 * method iterates it directly.
	 */
	public Map<String, Integer> extractionIntervals;
	public int minBatteryLevel;
	public boolean cellular;
	private boolean wifi;
	private String appName;
	public String scoreAlgorithm;
	public List<String> categoricalFeatures;
	public List<String> numericalFeatures;
	public List<String> mapFeatures;
	public Map<String,Double> coldStartWeights;
	public Map<String,Map<String,Double>> coldStartDummyWeights;
	/**
	 * Boxed so that a missing "serendipity" key leaves null instead of throwing on unboxing,
	 * unlike the int fields read with casts.
	 */
	public Integer serendipity;
	public int feedInterval;
	public List<String> staticUrls;
	private String feedType;
	/**
	 * Both blends default to 50 and keep that value when no feed or blend section is loaded; they
	 * are stored as ints but travel as strings.
	 */
	public int sponsoredBlend = 50;
	public int programmaticBlend = 50;
	/**
	 * Set in loadFrom: true when the map has no "active" key, false only when it holds 0.
	 */
	public boolean active;
	public boolean loggingExtract;
	public int extractInterval;
	public boolean defaultPreroll;
	public boolean interstitial;
	public String contextBiasRule;
	public int endcardDuration;
	public boolean replaceExisting;
	private String gcmSenderId;
	/**
	 * A null list means no restriction: allowsCapture then accepts every capture time.
	 */
	private List<Integer> capture;

	/**
	 * Starts non-null and readPlayer always replaces it with a new instance; addPlayer reads its
	 * fields directly, so it must not be set to null.
	 */
	public DeepLinkAction deepLinkAction = new DeepLinkAction();
	private Map<String,String> deliverySpeed;

	/**
	 * Check if the given capture_time is one of the types 
	 * that should be extracted; a missing capture list allows all.
	 */
	public final boolean allowsCapture(final int captureTime) {		
		// With capture = [1, 2], allowsCapture(2) is true and allowsCapture(3) is false; with
		// capture null every value gives true.
		return (capture != null && (capture.contains(captureTime))) ||
			   (capture == null); 
	}
	
	/**
	 * Smallest extract interval among defaultInterval and values of extractionIntervals
	 */
	public final int minimumInterval() {
		// Seeds the minimum with defaultInterval, so the result is never larger than it; with
		// defaultInterval 600 and intervals {a: 300, b: 900} the result is 300, and with an empty
		// map it is 600.
		int result = defaultInterval;
		// Throws NullPointerException when extractionIntervals is null, that is, before an
		// extraction section with an "interval" map has been loaded.
		for (Integer i : extractionIntervals.values()) {
			if (i < result) {
				result = i;
			}
		}
		return result;
	}
	
	@Override
	public final EncodedMap<String, Object> toEncodedMap() {
		// The subsections are gathered in their own map and wrapped under "policy", the same key
		// loadFrom looks up.
		EncodedMap<String, Object> top = new EncodedMap<String, Object>();
		EncodedMap<String, Object> policy = new EncodedMap<String, Object>();

		// Encoded as 1/0 rather than a boolean because loadFrom casts "active" to Integer and
		// compares it with 0.
		if(active)
			policy.put("active", 1);
		else
			policy.put("active", 0);
		
		// Each add method builds one subsection under the key its read counterpart looks up; field
		// values are put as they are, null included when a section was never loaded.
		addPlayer(policy);
		addBranding(policy);
		addStorage(policy);
		addExtraction(policy);
		addSensation(policy);
		addNotification(policy);
		addNetwork(policy);
		addFeed(policy);
		addDownload(policy);
		addScore(policy);
		addLogging(policy);
		top.put("policy", policy);
		return top;
	}
	
	private void addLogging(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> logging = new EncodedMap<String, Object>();
		// Carries the same two keys readLogging requires whenever a logging section is present.
		logging.put("extract", loggingExtract);
		logging.put("extract_interval", extractInterval);
		map.put("logging", logging);
	}
	
	private void addScore(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> score = new EncodedMap<String, Object>();
		score.put("algorithm", scoreAlgorithm);
		score.put("categorical_features", categoricalFeatures);
		score.put("numerical_features", numericalFeatures);
		score.put("map_features", mapFeatures);
		// Key spellings here ("coldstartdummyweights", "coldstartweights") must stay identical to
		// those in readScore.
		score.put("coldstartdummyweights", coldStartDummyWeights);
		score.put("serendipity", serendipity);
		score.put("coldstartweights", coldStartWeights);
		map.put("score", score);
	}
	
	private void addDownload(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> download = new EncodedMap<String, Object>();
		// The only download setting; readDownload unboxes it, so it must be present whenever the
		// section is.
		download.put("min_battery_level", minBatteryLevel);
		map.put("download", download);
	}
	
	private void addNetwork(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> network = new EncodedMap<String, Object>();
		network.put("wifi", wifi);
		network.put("cellular", cellular);
		// deliverySpeed is passed through untouched; readNetwork reads it even when the boolean
		// flags fail.
		network.put("delivery_speed", deliverySpeed);
		map.put("network", network);
	}
	
	private void addFeed(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> feed = new EncodedMap<String, Object>();
		feed.put("interval", feedInterval);
		feed.put("static_urls", staticUrls);
		feed.put("type", feedType);
		// The blend is written as strings because readFeed parses them with Integer.valueOf;
		// programmaticBlend 70 becomes "70" here and 70 again on load.
		Map<String, String> blend = new HashMap<String, String>();
		blend.put("programmatic", String.valueOf(programmaticBlend));
		blend.put("sponsored", String.valueOf(sponsoredBlend));
		feed.put("blend", blend);
		map.put("feed", feed);
	}
	
	private void addNotification(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> notification = new EncodedMap<String, Object>();
		notification.put("delay_while_idle", delayWhileIdle);
		notification.put("user_never", userNever);
		notification.put("use_learning", useLearning);
		notification.put("use_r_learning", useRLearning);
		notification.put("use_context_bias", useContextBias);
		
		notification.put("context_bias_rule", contextBiasRule);
		notification.put("context_bias_rules", contextBiasRules);

		// Pairs go through putPair so that EncodingUtils.getPair can rebuild them on load; null
		// pairs are passed to it as they are.
		EncodedMap.putPair(notificationInterval, notification, "interval");
		EncodedMap.putPair(curfew, notification, "curfew");

		notification.put("gcm_sender_id", gcmSenderId);
		
		notification.put("bootstrap_weights",		bootstrapWeights);
		// The key is spelled "global_model_parms", exactly as readNotification reads it; changing
		// one side alone drops the value on a round trip.
		notification.put("global_model_parms",      globalModelParams);

		notification.put("replace_existing", replaceExisting);

		map.put("notification", notification);
	}
	
	private void addBranding(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> branding = new EncodedMap<String, Object>();
		branding.put("logo", logo);
		branding.put("footer", footer);
		branding.put("app_name", appName);
		map.put("branding", branding);
	}
	
	private void addPlayer(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> player = new EncodedMap<String, Object>();
		player.put("ooyala_pcode", ooyalaPcode);
		player.put("brightcove_token", brightcoveToken);
		// The close target and action come from deepLinkAction, so its link and androidAction
		// fields become two flat player keys.
		player.put("close_target_url", deepLinkAction.link);
		player.put("close_action", deepLinkAction.androidAction);
		player.put("default_preroll", defaultPreroll);
		player.put("interstitial", interstitial);
		player.put("endcard_duration", endcardDuration);
		map.put("player", player);
	}
	
	private void addStorage(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> storage = new EncodedMap<String, Object>();
		storage.put("videos", videos);
		storage.put("videos_mb", videosMb);
		storage.put("unwatched_videos", unwatchedVideos);
		storage.put("unwatched_videos_mb", unwatchedVideosMb);
		storage.put("algorithm", storageAlgorithm);
		// Uses putPair like the notification pairs; readStorage replaces the lifetime only when
		// this key comes back.
		EncodedMap.putPair(presentedVideoLifetime, storage, "presented_video_lifetime");
		map.put("storage", storage);
	}
	
	private void addExtraction(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> extraction = new EncodedMap<String, Object>();
		extraction.put("interval_default", defaultInterval);
		extraction.put("any_network", anyNetwork);
		// Intervals go under "interval" beside "interval_default", matching readExtraction.
		extraction.put("interval", extractionIntervals);
		map.put("extraction", extraction);
	}
	
	private void addSensation(EncodedMap<String, Object> map) {
		EncodedMap<String, Object> sensation = new EncodedMap<String, Object>();
		sensation.put("sampling_interval", samplingInterval);
		sensation.put("capture_unlock", captureUnlock);
		// A null capture list is encoded as is; loading it back keeps the allow-all meaning in
		// allowsCapture.
		sensation.put("capture", capture);
		map.put("sensation", sensation);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final void loadFrom(final Map<String, Object> myMap) {
		// The top-level map must hold a "policy" map; without it the next line throws
		// NullPointerException on containsKey.
		Map<String, Object> policy = (Map<String, Object>) myMap.get("policy");
		// Missing key gives true; otherwise the value must be an Integer, so 0 gives false and 1
		// or 2 give true.
		this.active = !policy.containsKey("active") || ((Integer) policy.get("active")) != 0;
		
		// The readers are independent, each touching only its own fields; a section whose
		// getSection result is null is skipped and keeps its current values.
		readBranding(policy);
		readPlayer(policy);
		readStorage(policy);
		readExtraction(policy);
		readSensation(policy);
		readNotification(policy);
		readNetwork(policy);
		readFeed(policy);
		readDownload(policy);
		readScore(policy);
		readLogging(policy);
	}
	
	private void readLogging(final Map<String, Object> policy) {
		final Map<String, Object> logging = getSection(policy, "logging");
		if (logging != null) {
			// Both keys are unboxed, so a logging section lacking either one throws
			// NullPointerException.
			this.loggingExtract = (Boolean) logging.get("extract");
			// Applies the extract flag to LogIncoming as soon as it is read, a side effect outside
			// this object.
			LogIncoming.setDebugMode(loggingExtract);
			this.extractInterval = (Integer) logging.get("extract_interval");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readScore(final Map<String, Object> policy) {
		// Every score key is optional: each absent key just assigns null, and serendipity stays a
		// null Integer.
		final Map<String, Object> score = getSection(policy, "score");
		if (score != null) {
			this.scoreAlgorithm = (String) score.get("algorithm");
			this.categoricalFeatures = (List<String>) score.get("categorical_features");
			this.numericalFeatures = (List<String>) score.get("numerical_features");
			this.mapFeatures = (List<String>) score.get("map_features");
			this.coldStartWeights = (Map<String,Double>) score.get("coldstartweights");
			this.coldStartDummyWeights = (Map<String,Map<String,Double>>) score.get("coldstartdummyweights");
			this.serendipity = (Integer) score.get("serendipity");
		}
	}
	
	private void readDownload(final Map<String, Object> policy) {
		final Map<String, Object> download = getSection(policy, "download");
		if (download != null) {
			this.minBatteryLevel = (Integer) download.get("min_battery_level");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readNotification(final Map<String, Object> policy) {
		final Map<String, Object> notification = getSection(policy, "notification");
		if (notification != null) {
			this.delayWhileIdle = EncodingUtils.getBoolean(notification, "delay_while_idle");
			this.useLearning = EncodingUtils.getBoolean(notification, "use_learning");
			this.useRLearning = EncodingUtils.getBoolean(notification, "use_r_learning");
			this.useContextBias = EncodingUtils.getBoolean(notification, "use_context_bias");
			this.userNever = EncodingUtils.getBoolean(notification, "user_never");
			this.notificationInterval = (Pair<Integer, Integer>)EncodingUtils.getPair(notification, "interval");
			this.curfew = (Pair<Integer, Integer>)EncodingUtils.getPair(notification, "curfew");
			this.bootstrapWeights = (Map<Integer, Integer>)notification.get("bootstrap_weights");
			this.globalModelParams = (Map<String, ArrayList<Double>>)notification.get("global_model_parms");
			this.gcmSenderId = (String) notification.get("gcm_sender_id");
			
			this.contextBiasRule = (String) notification.get("context_bias_rule");
			this.contextBiasRules = (ArrayList<String>) notification.get("context_bias_rules");
			
			// Cast to Boolean and unboxed, so a notification section without "replace_existing"
			// throws NullPointerException after the earlier fields were already assigned.
			this.replaceExisting = (Boolean) notification.get("replace_existing");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readNetwork(final Map<String, Object> policy) {
		final Map<String, Object> network = getSection(policy, "network");
		if (network != null) {
			// If either getBoolean call throws, wifi is forced to true; cellular keeps the value
			// from before the failure when its own read threw, or the new value when only the wifi
			// read failed.
			try {
				this.cellular = EncodingUtils.getBoolean(network, "cellular");
				this.wifi = EncodingUtils.getBoolean(network, "wifi");
			}
			catch (Exception e) {
				this.wifi = true;
			}
			// Read outside the try, so deliverySpeed is updated even when the flags fall back.
			this.deliverySpeed = (Map<String,String>) network.get("delivery_speed");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readFeed(final Map<String, Object> policy) {
		final Map<String, Object> feed = getSection(policy, "feed");
		if (feed != null) {
			// "interval" is unboxed and required whenever a feed section exists; static_urls and
			// type may be absent.
			this.feedInterval = (Integer) feed.get("interval");
			this.staticUrls = (List<String>) feed.get("static_urls");
			this.feedType = (String) feed.get("type");
			
			Map<String, Object> blend = (Map<String, Object>) feed.get("blend");
			if (blend != null) {
				// Both blend entries must be numeric strings; a missing entry or text such as
				// "abc" makes Integer.valueOf throw NumberFormatException, and a blend map whose
				// entries are not strings fails the cast.
				programmaticBlend = Integer.valueOf((String)blend.get("programmatic"));
				sponsoredBlend = Integer.valueOf((String)blend.get("sponsored"));
			}
		}
	}

	private void readBranding(final Map<String, Object> policy) {
		final Map<String, Object> branding = getSection(policy, "branding");
		if (branding != null) {
			// Each missing branding key simply sets its field to null.
			logo = (String) branding.get("logo");
			footer = (String) branding.get("footer");
			this.appName = (String) branding.get("app_name");
		}
	}

	private void readPlayer(final Map<String, Object> policy) {
		final Map<String, Object> player = getSection(policy, "player");
		if (player != null) {
			ooyalaPcode = (String) player.get("ooyala_pcode");
			this.brightcoveToken = (String) player.get("brightcove_token");
			
			String targetUrl = (String) player.get("close_target_url");
			String androidAction = (String) player.get("close_action");
			// Rebuilt from both strings on every load, even when they are null, so a player
			// section without close keys clears the earlier action.
			this.deepLinkAction = new DeepLinkAction(targetUrl, androidAction);
			
			Object preroll = (Object) player.get("default_preroll");
			// Only overwritten when present; an absent key keeps the previous value rather than
			// resetting it to false.
			if (preroll != null) {
				this.defaultPreroll = (Boolean) preroll;
			}
			
			Object inter = (Object) player.get("interstitial");
			if (inter != null) {
				this.interstitial = (Boolean) inter;
			}
			
			Object duration = (Object) player.get("endcard_duration");
			// An absent key gives 3; with "endcard_duration": 5 the field becomes 5, and without
			// any player section it stays at its last value, 0 initially.
			this.endcardDuration = duration == null ? 3 : (Integer) duration;
		}
	}

	private void readStorage(final Map<String, Object> policy) {
		final Map<String, Object> storage = getSection(policy, "storage");
		if (storage != null) {
			// The four counts are unboxed and required whenever a storage section exists;
			// "algorithm" may be absent.
			videos = (Integer) storage.get("videos");
			videosMb = (Integer) storage.get("videos_mb");
			unwatchedVideos = (Integer) storage.get("unwatched_videos");
			unwatchedVideosMb = (Integer) storage.get("unwatched_videos_mb");
			storageAlgorithm = (String) storage.get("algorithm");
			// Replaced only when the key exists, so otherwise the initializer (0, 86400) or a
			// previously loaded pair is kept.
			if (storage.get("presented_video_lifetime") != null) {
				presentedVideoLifetime = (Pair<Integer, Integer>) EncodingUtils.getPair(storage, "presented_video_lifetime");
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readSensation(final Map<String, Object> policy) {
		final Map<String, Object> sensation = getSection(policy, "sensation");
		if (sensation != null) {
			// sampling_interval and capture_unlock are required by unboxing; capture may be absent
			// and then stays null, meaning allow-all.
			this.samplingInterval = (Integer) sensation.get("sampling_interval");
			this.capture = (List<Integer>) sensation.get("capture");
			this.captureUnlock = (Boolean) sensation.get("capture_unlock");
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readExtraction(final Map<String, Object> policy) {
		final Map<String, Object> extraction = getSection(policy, "extraction");
		if (extraction != null) {
			// interval_default is required; a missing "interval" leaves extractionIntervals null,
			// which minimumInterval cannot handle.
			this.defaultInterval = (Integer) extraction.get("interval_default");
			this.anyNetwork = (List<Integer>) extraction.get("any_network");
			this.extractionIntervals = (Map<String, Integer>) extraction.get("interval");
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, Object> getSection(final Map<String, Object> policy, final String section) {
		// Returns null for an absent section, which every caller uses as the signal to skip it.
		return (Map<String, Object>) policy.get(section);
	}

	public final boolean isStaticFeed() {
		// The literal is the receiver, so a null feedType gives false instead of throwing.
		return "static-feed".equals(feedType);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// getClass rather than instanceof, so an instance of a subclass is never equal to a plain
		// Policy.
		if (o == null || getClass() != o.getClass()) return false;

		Policy policy = (Policy) o;

		// Primitive fields are compared first, then each reference field with a null-safe equals;
		// deepLinkAction equality delegates to DeepLinkAction.equals.
		if (endcardDuration != policy.endcardDuration) return false;
		if (videos != policy.videos) return false;
		if (videosMb != policy.videosMb) return false;
		if (unwatchedVideos != policy.unwatchedVideos) return false;
		if (unwatchedVideosMb != policy.unwatchedVideosMb) return false;
		if (delayWhileIdle != policy.delayWhileIdle) return false;
		if (userNever != policy.userNever) return false;
		if (useLearning != policy.useLearning) return false;
		if (useRLearning != policy.useRLearning) return false;
		if (useContextBias != policy.useContextBias) return false;
		if (replaceExisting != policy.replaceExisting) return false;
		if (samplingInterval != policy.samplingInterval) return false;
		if (captureUnlock != policy.captureUnlock) return false;
		if (defaultInterval != policy.defaultInterval) return false;
		if (minBatteryLevel != policy.minBatteryLevel) return false;
		if (cellular != policy.cellular) return false;
		if (wifi != policy.wifi) return false;
		if (feedInterval != policy.feedInterval) return false;
		if (sponsoredBlend != policy.sponsoredBlend) return false;
		if (programmaticBlend != policy.programmaticBlend) return false;
		if (active != policy.active) return false;
		if (loggingExtract != policy.loggingExtract) return false;
		if (extractInterval != policy.extractInterval) return false;
		if (defaultPreroll != policy.defaultPreroll) return false;
		if (interstitial != policy.interstitial) return false;
		if (logo != null ? !logo.equals(policy.logo) : policy.logo != null) return false;
		if (footer != null ? !footer.equals(policy.footer) : policy.footer != null) return false;
		if (ooyalaPcode != null ? !ooyalaPcode.equals(policy.ooyalaPcode) : policy.ooyalaPcode != null)
			return false;
		if (brightcoveToken != null ? !brightcoveToken.equals(policy.brightcoveToken) : policy.brightcoveToken != null)
			return false;
		if (storageAlgorithm != null ? !storageAlgorithm.equals(policy.storageAlgorithm) : policy.storageAlgorithm != null)
			return false;
		if (contextBiasRules != null ? !contextBiasRules.equals(policy.contextBiasRules) : policy.contextBiasRules != null)
			return false;
		if (contextBiasRule != null ? !contextBiasRule.equals(policy.contextBiasRule) : policy.contextBiasRule != null)
			return false;
		if (notificationInterval != null ? !notificationInterval.equals(policy.notificationInterval) : policy.notificationInterval != null)
			return false;
		if (curfew != null ? !curfew.equals(policy.curfew) : policy.curfew != null) return false;
		if (presentedVideoLifetime != null ? !presentedVideoLifetime.equals(policy.presentedVideoLifetime) : policy.presentedVideoLifetime != null)
			return false;
		if (bootstrapWeights != null ? !bootstrapWeights.equals(policy.bootstrapWeights) : policy.bootstrapWeights != null)
			return false;
		if (globalModelParams != null ? !globalModelParams.equals(policy.globalModelParams) : policy.globalModelParams != null)
			return false;
		if (gcmSenderId != null ? !gcmSenderId.equals(policy.gcmSenderId) : policy.gcmSenderId != null)
			return false;
		if (capture != null ? !capture.equals(policy.capture) : policy.capture != null) return false;
		if (anyNetwork != null ? !anyNetwork.equals(policy.anyNetwork) : policy.anyNetwork != null)
			return false;
		if (extractionIntervals != null ? !extractionIntervals.equals(policy.extractionIntervals) : policy.extractionIntervals != null)
			return false;
		if (appName != null ? !appName.equals(policy.appName) : policy.appName != null) return false;
		if (scoreAlgorithm != null ? !scoreAlgorithm.equals(policy.scoreAlgorithm) : policy.scoreAlgorithm != null)
			return false;
		if (categoricalFeatures != null ? !categoricalFeatures.equals(policy.categoricalFeatures) : policy.categoricalFeatures != null)
			return false;
		if (numericalFeatures != null ? !numericalFeatures.equals(policy.numericalFeatures) : policy.numericalFeatures != null)
			return false;
		if (mapFeatures != null ? !mapFeatures.equals(policy.mapFeatures) : policy.mapFeatures != null)
			return false;
		if (coldStartWeights != null ? !coldStartWeights.equals(policy.coldStartWeights) : policy.coldStartWeights != null)
			return false;
		if (coldStartDummyWeights != null ? !coldStartDummyWeights.equals(policy.coldStartDummyWeights) : policy.coldStartDummyWeights != null)
			return false;
		if (serendipity != null ? !serendipity.equals(policy.serendipity) : policy.serendipity != null)
			return false;
		if (staticUrls != null ? !staticUrls.equals(policy.staticUrls) : policy.staticUrls != null)
			return false;
		if (feedType != null ? !feedType.equals(policy.feedType) : policy.feedType != null) return false;
		if (deepLinkAction != null ? !deepLinkAction.equals(policy.deepLinkAction) : policy.deepLinkAction != null)
			return false;
		return deliverySpeed != null ? deliverySpeed.equals(policy.deliverySpeed) : policy.deliverySpeed == null;

	}

	@Override
	public int hashCode() {
		// Folds the same fields equals compares, with the usual multiply-by-31 step and 0 for
		// null, so equal policies hash equally; a field added to equals must be added here too.
		// Example: logo null and endcardDuration 3 give 31 * 0 + 3 = 3 after the first two steps.
		int result = logo != null ? logo.hashCode() : 0;
		result = 31 * result + endcardDuration;
		result = 31 * result + (footer != null ? footer.hashCode() : 0);
		result = 31 * result + (ooyalaPcode != null ? ooyalaPcode.hashCode() : 0);
		result = 31 * result + (brightcoveToken != null ? brightcoveToken.hashCode() : 0);
		result = 31 * result + videos;
		result = 31 * result + videosMb;
		result = 31 * result + unwatchedVideos;
		result = 31 * result + unwatchedVideosMb;
		result = 31 * result + (storageAlgorithm != null ? storageAlgorithm.hashCode() : 0);
		result = 31 * result + (delayWhileIdle ? 1 : 0);
		result = 31 * result + (userNever ? 1 : 0);
		result = 31 * result + (useLearning ? 1 : 0);
		result = 31 * result + (useRLearning ? 1 : 0);
		result = 31 * result + (useContextBias ? 1 : 0);
		result = 31 * result + (contextBiasRules != null ? contextBiasRules.hashCode() : 0);
		result = 31 * result + (contextBiasRule != null ? contextBiasRule.hashCode() : 0);
		result = 31 * result + (notificationInterval != null ? notificationInterval.hashCode() : 0);
		result = 31 * result + (curfew != null ? curfew.hashCode() : 0);
		result = 31 * result + (presentedVideoLifetime != null ? presentedVideoLifetime.hashCode() : 0);
		result = 31 * result + (bootstrapWeights != null ? bootstrapWeights.hashCode() : 0);
		result = 31 * result + (globalModelParams != null ? globalModelParams.hashCode() : 0);
		result = 31 * result + (gcmSenderId != null ? gcmSenderId.hashCode() : 0);
		result = 31 * result + (replaceExisting ? 1 : 0);
		result = 31 * result + samplingInterval;
		result = 31 * result + (captureUnlock ? 1 : 0);
		result = 31 * result + (capture != null ? capture.hashCode() : 0);
		result = 31 * result + defaultInterval;
		result = 31 * result + (anyNetwork != null ? anyNetwork.hashCode() : 0);
		result = 31 * result + (extractionIntervals != null ? extractionIntervals.hashCode() : 0);
		result = 31 * result + minBatteryLevel;
		result = 31 * result + (cellular ? 1 : 0);
		result = 31 * result + (wifi ? 1 : 0);
		result = 31 * result + (appName != null ? appName.hashCode() : 0);
		result = 31 * result + (scoreAlgorithm != null ? scoreAlgorithm.hashCode() : 0);
		result = 31 * result + (categoricalFeatures != null ? categoricalFeatures.hashCode() : 0);
		result = 31 * result + (numericalFeatures != null ? numericalFeatures.hashCode() : 0);
		result = 31 * result + (mapFeatures != null ? mapFeatures.hashCode() : 0);
		result = 31 * result + (coldStartWeights != null ? coldStartWeights.hashCode() : 0);
		result = 31 * result + (coldStartDummyWeights != null ? coldStartDummyWeights.hashCode() : 0);
		result = 31 * result + (serendipity != null ? serendipity.hashCode() : 0);
		result = 31 * result + feedInterval;
		result = 31 * result + (staticUrls != null ? staticUrls.hashCode() : 0);
		result = 31 * result + (feedType != null ? feedType.hashCode() : 0);
		result = 31 * result + sponsoredBlend;
		result = 31 * result + programmaticBlend;
		result = 31 * result + (active ? 1 : 0);
		result = 31 * result + (loggingExtract ? 1 : 0);
		result = 31 * result + extractInterval;
		result = 31 * result + (defaultPreroll ? 1 : 0);
		result = 31 * result + (interstitial ? 1 : 0);
		result = 31 * result + (deepLinkAction != null ? deepLinkAction.hashCode() : 0);
		result = 31 * result + (deliverySpeed != null ? deliverySpeed.hashCode() : 0);
		return result;
	}
}
