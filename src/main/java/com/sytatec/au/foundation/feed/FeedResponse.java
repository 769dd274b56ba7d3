/*
 * Turns a feed body from the server into VideoEntity objects for the feed service. parseFeed
 * checks the body and, for a dynamic feed, unwraps the "feed" object, saves its "more_uri" to
 * preferences and reads "more_now". It then hands the object holding the "video" array to
 * parseVideos, which builds each entity field by field with help from parseMedia and
 * parseRecommendations. Each parse replaces the static videos list, and callers read it through
 * getVideos after parseFeed returns.
 */
package com.sytatec.au.foundation.feed;

import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.DeepLinkAction;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.VideoEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Parser for FEED JSON objects
class FeedResponse {
    private static final String TAG = FeedResponse.class.getSimpleName();

    /**
     * Holds the result of the latest parseVideos call in feed order, and is null until the first
     * parse. Being static, it is shared by every caller and replaced wholesale on each parse. An
     * exception partway through leaves it holding only the entries read before the failure.
     */
    private static List<VideoEntity> videos;

    /**
     * Returns the feed's "more_now" flag, which stays false for a static feed and for a dynamic
     * feed that omits it. A null or empty body throws RuntimeException before any JSON is read,
     * while a missing "feed" object or "video" array throws JSONException.
     */
    public static boolean parseFeed(String jsonDataFeed, boolean isDynamicFeed) throws JSONException, InstantiationException, IllegalAccessException, IOException {
        JSONObject json;

        if (jsonDataFeed != null && !jsonDataFeed.isEmpty()) {
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(TAG, "Message coming from parsing" + jsonDataFeed);
            }
        } else {
            throw new RuntimeException("Feed is empty");
        }

        boolean moreNow = false;
        json = new JSONObject(jsonDataFeed);

        if (isDynamicFeed) {
            // Dynamic feed
            json = json.getJSONObject("feed");
            // isNull is true for an absent key as well as an explicit null, so the stored link is
            // overwritten only when the server sends one and the previous value survives
            // otherwise.
            if (!json.isNull("more_uri")) {
                String lastLink = json.getString("more_uri");

                final PushVideoPreferences preferences = ServiceBroker.getInstance().getService(PushVideoPreferences.class);
                // The PREFS_INCOMING store is opened before its editor is used for the lastlink
                // write.
                preferences.openPreferences("PREFS_INCOMING");
                preferences.editor.putString("lastlink", lastLink);
                preferences.editor.apply();
                if (LogIncoming.enabled) {
                    LogIncoming.logDebug(TAG, "check if more new more_uri:" + lastLink);
                }
            }

            if (!json.isNull("more_now")) {
                moreNow = json.getBoolean("more_now");
            }

            parseVideos(json);
        } else {
            // Static feed
            parseVideos(json);
        }

        return moreNow;
    }

    /**
     * Creates one VideoEntity per element of the "video" array, copying each optional field only
     * when it is present and not null, so absent keys keep the entity's defaults. Only "video_id"
     * is required per element; a missing id throws JSONException and abandons the whole feed.
     */
    private static Collection<VideoEntity> parseVideos(final JSONObject jsonObject) throws JSONException, InstantiationException, IllegalAccessException, IOException {
        final JSONArray videosJSON = jsonObject.getJSONArray("video");
        final Map<String, VideoEntity> videosMap = new HashMap<>();
        // Reset before the loop, so an empty "video" array leaves an empty list rather than the
        // previous feed's videos.
        videos = new ArrayList<>();

        // Iterate through video objects
        for (int i = 0; i < videosJSON.length(); i++) {
            // Parse the metadata for each video
            final JSONObject obj = videosJSON.getJSONObject(i);

            String videoId = obj.getString("video_id");
            VideoEntity v = new VideoEntity(videoId);

            if (!obj.isNull("author_name")) {
                v.author = obj.getString("author_name");
            }

            if (!obj.isNull("map_features")) {
                v.setMapFeatures(obj.getString("map_features"));
            }

            if (!obj.isNull("description")) {
                v.description = obj.getString("description");
            }

            if (!obj.isNull("duration")) {
                v.setDurationSeconds(obj.getInt("duration"));
            }

            if (!obj.isNull("asap_deadline_epoch")) {
                v.asapDeadline = obj.getLong("asap_deadline_epoch");
            }

            if (!obj.isNull("asap_cellular")) {
                v.asapCellular = obj.getBoolean("asap_cellular");
            }

            if (!obj.isNull("endcard_action_prompt")) {
                v.endcardPrompt = obj.getString("endcard_action_prompt");
            }

            if (!obj.isNull("endcard_action_url")) {
                v.endcardActionUrl = obj.getString("endcard_action_url");
            }

            if (!obj.isNull("endcard_show")) {
                v.showEndcard = obj.getBoolean("endcard_show");
            }

            if (!obj.isNull("published_epoch")) {
                v.published = obj.getLong("published_epoch");
            }

            if (!obj.isNull("sponsored")) {
                // Any non-zero number counts as sponsored, e.g. 2 gives true and 0 gives false.
                v.sponsorType = obj.getInt("sponsored") != 0;
            }

            if (!obj.isNull("title")) {
                v.title = obj.getString("title");
            }

            if (!obj.isNull("notification_title")) {
                v.notificationTitle = obj.getString("notification_title");
            }

            if (!obj.isNull("expiry_epoch")) {
                // Epoch values from the feed are multiplied by 1000, e.g. 1700000000 becomes
                // 1700000000000, and the product is computed as a long.
                v.expiryEpoch = (long) (1000 * obj.getLong("expiry_epoch"));
            }

            if (!obj.isNull("embargo_epoch")) {
                v.embargoEpoch = (long) (1000 * obj.getLong("embargo_epoch"));
            }

            if (!obj.isNull("user_max_presentation_count")) {
                v.maxPlayCount = obj.getInt("user_max_presentation_count");
            }

            parseMedia(obj, v);

            //Fetch video targeting JSONObject
            if (!obj.isNull("targets")) {
                // Inside "targets" both "match" and "rules" are required; a missing one throws
                // JSONException for the whole feed.
                final JSONObject time = obj.getJSONObject("targets");
                v.segmentationMatchMode = time.getString("match");
                // The rules object is turned back into a string so EncodingUtils can decode it as
                // a map of keys to string lists, which copyToSets then converts for the entity.
                final String encodedRules = time.getJSONObject("rules").toString();
                Map<String, List<String>> rules;

                rules = (Map<String, List<String>>) (Map) EncodingUtils.parseMap(encodedRules, null);

                v.segmentationTargetRules = VideoEntity.copyToSets(rules);
            }

            if (!obj.isNull(VideoEntity.VideoEntityColumn.USER_ACTION_LINKS.mColumnName)) {
                // Decoded the same way as the rules, but with DeepLinkAction as the value type,
                // giving one action per key.
                v.deepLinkActions = (Map<String, DeepLinkAction>) (Map) EncodingUtils.parseMap(obj.getJSONObject(VideoEntity.VideoEntityColumn.USER_ACTION_LINKS.mColumnName).toString(), DeepLinkAction.class);
            }

            // Thumbnails
            if (!obj.isNull("thumbnail")) {
                String thumbUrl = obj.getString("thumbnail");

                // OOYALA SSL ISSUE: Download from http instead of https
                if(videoId.startsWith("ooyala") && "YOUR_PROJECT_KEY".equals(ServiceBroker.getInstance().getService(PushVideoPreferences.class).getProjectKey())) {
                    // replace swaps every occurrence of "https" in the URL, not just the scheme.
                    thumbUrl = thumbUrl.replace("https", "http");
                    if(LogIncoming.enabled)
                        LogIncoming.logWarning(TAG, "Changed thumb url to handle SSL certificate issue: " + thumbUrl);
                }
                // The feed carries one thumbnail URL with no size, so width and height are
                // recorded as 0 and the list has exactly one entry.
                final Thumbnail thumb = new Thumbnail(thumbUrl, 0, 0);
                final ArrayList<Thumbnail> thumbList = new ArrayList<>();
                thumbList.add(thumb);

                v.thumbnails = thumbList;
            }

            //Fetch broadcast rules
            if (!obj.isNull(VideoEntity.VideoEntityColumn.BROADCAST_RULES.mColumnName)) {
                final String encodedRules = obj.getJSONArray(VideoEntity.VideoEntityColumn.BROADCAST_RULES.mColumnName).toString();
                List<String> list;
                list = (List<String>) EncodingUtils.parseList(encodedRules);

                v.broadcastRules = list;
            }

            //Fetch recommendations
            if (!obj.isNull("recommendations")) {
                // Runs after the video's own embargo and expiry have been read, which
                // parseRecommendations relies on to let those values take precedence.
                parseRecommendations(obj, v);
            }

            // Entries sharing the same v.videoId collapse to the last one in the returned map, while
            // videos keeps every entry in feed order.
            videosMap.put(v.videoId, v);
            videos.add(v);
        }

        return videosMap.values();
    }

    /**
     * Walks the "media" array, keeping the URL of the formatted entry with the highest bitrate
     * seen so far; the start value of -1 lets any bitrate of 0 or more qualify. An entry without
     * "format" sets the URL whenever it has one, regardless of bitrate, and a formatted entry with
     * no "bitrate" makes getInt throw. Example: bitrates 500, 1200, 800 keep the 1200 URL, but a
     * later unformatted entry with a URL replaces it.
     */
    private static void parseMedia(final JSONObject obj, VideoEntity v) throws JSONException {
        int lowestBitRate = -1;

        // Parse the video media
        if (!obj.isNull("media")) {
            final JSONArray media = obj.getJSONArray("media");
            String videoUrl = null;

            // Find the video URL with the highest bitrate
            for (int j = 0; j < media.length(); j++) {
                final JSONObject mediaObject = media.getJSONObject(j);

                if (!mediaObject.isNull("format")) {
                    final int br = mediaObject.getInt("bitrate");

                    // A formatted entry without a URL does not raise lowestBitRate, so a later
                    // entry with a lower bitrate can still win.
                    if (br > lowestBitRate) {
                        if (!mediaObject.isNull("url")) {
                            videoUrl = mediaObject.getString("url");
                            if (LogIncoming.enabled) {
                                LogIncoming.logDebug(TAG, "Found media: " + mediaObject.getString("url"));
                            }
                            lowestBitRate = br;
                        }
                    }
                } else {
                    if (!mediaObject.isNull("url")) {
                        videoUrl = mediaObject.getString("url");
                        if (LogIncoming.enabled) {
                            LogIncoming.logDebug(TAG, "Found media: " + mediaObject.getString("url"));
                        }
                    }
                }
            }

            // If no URL was found, v.mediaUrl keeps its previous value.
            if (videoUrl != null) {
                v.mediaUrl = videoUrl;
            }
        }
    }

    /**
     * The largest recommendation embargo applies only when the video has no embargo of its own.
     * Created time takes the maximum across recommendations. Expiry comes from the first
     * recommendation that has one, and only when the video had none. v.sourceIds is replaced with the
     * source ids in feed order.
     */
    private static void parseRecommendations(JSONObject obj, VideoEntity v) throws JSONException {
        final JSONArray recommendations = obj.getJSONArray("recommendations");
        List<Integer> sources = new ArrayList<>();
        // Embargo set on the video itself, before any recommendation is applied
        final long videoEmbargo = v.embargoEpoch;
        for (int j = 0; j < recommendations.length(); j++) {
            final JSONObject recommendation = recommendations.getJSONObject(j);

            if (!recommendation.isNull("embargo_epoch")) {
                // The snapshot is checked instead of v.embargoEpoch, so every recommendation keeps
                // competing after an earlier one has set the embargo. For example, embargoes 100
                // and 300 on a video without its own embargo end at 300000.
                if (videoEmbargo != 0) {
                    if (LogIncoming.enabled) {
                        LogIncoming.logInfo(TAG, "Ignoring embargo on recommendation. Video embargo takes precedence");
                    }
                } else {
                    long recommendationEmbargo = 1000 * recommendation.getLong("embargo_epoch");
                    if (recommendationEmbargo > v.embargoEpoch) {
                        // -- this recommendation has the largest embargo so far
                        v.embargoEpoch = recommendationEmbargo;
                    }
                }
            }

            if (!recommendation.isNull("created_epoch")) {
                // A recommendation wins only if it is later than the entity's current
                // createdEpoch, e.g. created values 5 and 9 leave 9000 when the entity started
                // lower.
                long recommendationCreated = 1000 * recommendation.getLong("created_epoch");
                if (recommendationCreated > v.createdEpoch) {
                    // -- this recommendation has most recent created epoch so far
                    v.createdEpoch = recommendationCreated;
                }
            }

            if (!recommendation.isNull("expiry_epoch") && v.expiryEpoch == 0) {
                v.expiryEpoch = (long) (1000 * recommendation.getLong("expiry_epoch"));
            }

            if (!recommendation.isNull("source_id")) {
                // Ids are kept in recommendation order, duplicates included, and a recommendation
                // without one adds nothing.
                sources.add(recommendation.getInt("source_id"));
            }

        }
        v.sourceIds = sources;
    }

    /**
     * Returns the shared list itself, not a copy, so a caller's changes persist until the next
     * parse; before any parse it returns a new empty list.
     */
    static List<VideoEntity> getVideos(){
        if(videos == null){
            return new ArrayList<>();
        } else {
            return videos;
        }
    }
}
