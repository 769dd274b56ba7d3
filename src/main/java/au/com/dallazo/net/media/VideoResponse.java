/*
 * Models one video item read from JSON through Gson. The nested adapter factory rewrites the
 * parsed tree in afterRead, lifting values out of "data", "availability" and the first entry of
 * "assets" into top-level keys named after the fields, so flat fields such as mDescription,
 * mStartDate or mDownloadPath get filled. Getters return the stored values; the image getters look
 * up one kind in mImages, and getDownloadPath joins the stored path onto a base constant. Start
 * dates are parsed with the stored hour offset into UTC instants, which isAfter, isBefore and the
 * live event comparator all share, and equals and hashCode cover every instance field.
 */
package au.com.dallazo.net.media;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class VideoResponse {
    /**
     * Base that getDownloadPath puts in front of the relative file path taken from the first
     * asset.
     */
    public static final String OVO_S3_BUCKET = "https://downloads.example/";

    /**
     * The epoch as a UTC instant; parseEventDates returns it for a null, empty or unparseable
     * date, so such items sort ahead of later-dated ones and count as before any later instant.
     */
    public static final DateTime START_OF_TIME = new DateTime((long) 0, DateTimeZone.UTC);

    @SerializedName("id") private String mVideoId;
    @SerializedName("title") private String mTitle;
    private String mDescription;
    /**
     * Start time as text in the form yyyy/MM/dd HH:mm, read in the zone given by mUTCOffset;
     * filled from data.start_date.
     */
    private String mStartDate;
    private String mFinishDate;
    private String mBroadcastDate;
    @SerializedName("longTitle") private String mLongTitle;
    @SerializedName("idSchema") private int mSchemaId;
    @SerializedName("dateCreated") private String mDateCreated;
    @SerializedName("dateModified") private String mDateModified;
    @SerializedName("dateAvailability") private String mDateAvailability;
    @SerializedName("dateAvailabilityFinish") private String mDateAvailabilityFinish;
    /**
     * Hours from UTC, set from data.type.title.offset. The default Float.MIN_VALUE is the smallest
     * positive float, not a negative marker: it becomes 0 offset milliseconds in parseEventDates,
     * so an unset offset reads dates as UTC.
     */
    private float mUTCOffset = Float.MIN_VALUE;
    /**
     * Copied as-is from data.tags, one map per tag element.
     */
    private List<Map<String, ?>> mTags;
    /**
     * Set from data.location, then overwritten by data.broadcast_details.location when that is
     * present.
     */
    private String mLocation;
    /**
     * Set from data.venue, then overwritten by data.broadcast_details.venue when that is present.
     */
    private String mVenue;
    /**
     * Title of data.channel, or of data.podcast when present, since podcast is written later and
     * replaces it.
     */
    private String mChannel;
    private int mChannelId;
    private String mLiveEventTitle;
    private int mLiveEventId;
    /**
     * From availability.accessibility at the top level of the item, not from inside data.
     */
    private String mAccessLevel;
    private String mEvent;
    /**
     * Keyed by image kind such as "thumbnail" or "poster"; each inner map holds the URL under
     * "path", which getImageUrl reads.
     */
    private Map<String, Map<String, String>> mImages;
    /**
     * Keyword type mapped to its en_US text, built in afterRead.
     */
    private Map<String, String> mKeywords;
    /**
     * en_US category titles in array order; a category whose title lacks en_US or has it null is
     * kept as a null entry.
     */
    private List<String> mCategories;
    /**
     * Relative path from the first asset's filePath, stored without the base.
     */
    private String mDownloadPath;
    /**
     * Integer duration of the first asset, from assets[0].data.duration, separate from the string
     * mDuration taken from data.duration.
     */
    private int mAssetDuration;
    /**
     * Text form of data.duration; a numeric value is stored as its string, so 90 becomes "90".
     */
    private String mDuration;
    private int mLiveItemId;
    private String mLiveItemTitle;

    /**
     * Builds an item directly rather than from JSON, with a single thumbnail image so
     * getThumbnailUrl and hasImage have something to return; every other field keeps its default,
     * including the Float.MIN_VALUE offset.
     */
    public VideoResponse(String id, String title) {
        mVideoId = id;
        mTitle = title;

        mImages = new HashMap<>();
        mImages.put("thumbnail", Collections.singletonMap("path", "https://test_thumb"));
    }

    public String getId() {
        return mVideoId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getLongTitle() {
        return mLongTitle;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public String getDateModified() {
        return mDateModified;
    }

    public String getDateAvailability() {
        return mDateAvailability;
    }

    public String getDateAvailabilityFinish() {
        return mDateAvailabilityFinish;
    }

    public Map<String, String> getKeywords() {
        return mKeywords;
    }

    public List<String> getCategories() {
        return mCategories;
    }

    public int getSchemaId() {
        return mSchemaId;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public String getFinishDate() {
        return mFinishDate;
    }

    public List<Map<String, ?>> getTags() {
        return mTags;
    }

    public String getLocation() {
        return mLocation;
    }

    @Override
    public String toString() {
        return "VideoResponse{" +
                "mVideoId='" + mVideoId + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mStartDate='" + mStartDate + '\'' +
                ", mFinishDate='" + mFinishDate + '\'' +
                ", mBroadcastDate='" + mBroadcastDate + '\'' +
                ", mLongTitle='" + mLongTitle + '\'' +
                ", mSchemaId=" + mSchemaId +
                ", mDateCreated='" + mDateCreated + '\'' +
                ", mDateModified='" + mDateModified + '\'' +
                ", mDateAvailability='" + mDateAvailability + '\'' +
                ", mDateAvailabilityFinish='" + mDateAvailabilityFinish + '\'' +
                ", mUTCOffset=" + mUTCOffset +
                ", mTags=" + mTags +
                ", mLocation='" + mLocation + '\'' +
                ", mVenue='" + mVenue + '\'' +
                ", mChannel='" + mChannel + '\'' +
                ", mChannelId=" + mChannelId +
                ", mLiveEventTitle='" + mLiveEventTitle + '\'' +
                ", mLiveEventId=" + mLiveEventId +
                ", mAccessLevel='" + mAccessLevel + '\'' +
                ", mEvent='" + mEvent + '\'' +
                ", mImages=" + mImages +
                ", mKeywords=" + mKeywords +
                ", mCategories=" + mCategories +
                ", mDownloadPath='" + mDownloadPath + '\'' +
                ", mAssetDuration=" + mAssetDuration +
                ", mDuration='" + mDuration + '\'' +
                ", mLiveItemId=" + mLiveItemId +
                ", mLiveItemTitle='" + mLiveItemTitle + '\'' +
                '}';
    }

    public String getVenue() {
        return mVenue;
    }

    public String getEvent() {
        return mEvent;
    }

    public String getChannel() {
        return mChannel;
    }

    public int getChannelId() {
        return mChannelId;
    }

    public String getLiveEventTitle() {
        return mLiveEventTitle;
    }

    public int getLiveEventId() {
        return mLiveEventId;
    }

    public Map<String, Map<String, String>> getImages() {
        return mImages;
    }

    /**
     * True when at least one image kind is present, whatever kinds they are; an entry without a
     * "path" still counts.
     */
    public boolean hasImage() {
        return mImages != null && !mImages.isEmpty();
    }

    public String getThumbnailUrl() {
        return getImageUrl("thumbnail");
    }

    public String getBroadcastDate() {
        return mBroadcastDate;
    }

    public String getTitleUrl() {
        return getImageUrl("title");
    }

    public String getPosterUrl() {
        return getImageUrl("poster");
    }

    public String getComingUpUrl() {
        return getImageUrl("comingup");
    }

    public String getFeatureUrl() {
        return getImageUrl("feature");
    }

    public String getDuration() {
        return mDuration;
    }

    /**
     * Example: a stored path "videos/a.mp4" yields the base constant followed by "videos/a.mp4".
     * Nothing is trimmed or added between them, and the base already ends in a slash, so a stored
     * path with a leading slash gives two slashes in a row.
     */
    public String getDownloadPath() {
        return mDownloadPath == null ? null : OVO_S3_BUCKET + mDownloadPath;
    }

    public int getAssetDuration() {
        return mAssetDuration;
    }

    /**
     * Returns null when there are no images or no entry for the kind; an entry without "path" also
     * gives null through Map.get.
     */
    private String getImageUrl(String key) {
        return mImages != null && mImages.containsKey(key) ? mImages.get(key).get("path") : null;
    }

    /**
     * Returns the UTC offset of the event's dates, in hours.
     */
    public float getUTCOffset() {
        return mUTCOffset;
    }

    public int getLiveItemId() {
        return mLiveItemId;
    }

    public String getLiveItemTitle() {
        return mLiveItemTitle;
    }

    /**
     * Compares start instants in UTC, so items with different offsets line up correctly; an item
     * with no parseable start date sits at the epoch and is after only earlier instants.
     */
    public boolean isAfter(DateTime dateTime) {
        DateTime timestamp = getEventTimestampUTC();
        return timestamp != null && timestamp.isAfter(dateTime);
    }

    /**
     * Mirror of isAfter; a missing or unparseable start date counts as the epoch, so it is before
     * any later instant.
     */
    public boolean isBefore(DateTime dateTime) {
        DateTime timestamp = getEventTimestampUTC();
        return timestamp != null && timestamp.isBefore(dateTime);
    }

    /**
     * Reads the start date with this item's own offset, then shifts it to UTC.
     */
    private DateTime getEventTimestampUTC() {
        return getUtcDateTime(getStartDate(), getUTCOffset());
    }

    /**
     * withZone keeps the instant and only changes the zone its fields are read in. Example:
     * "10:30" at offset 10 reads back as 00:30 UTC on the same day.
     */
    public static DateTime getUtcDateTime(String dateTimeStr, float utcOffset) {
        return parseEventDates(dateTimeStr, utcOffset).withZone(DateTimeZone.UTC);
    }

    /**
     * Parses text in the yyyy/MM/dd HH:mm pattern as a local time at the given offset in hours.
     */
    public static DateTime parseEventDates(String dateTimeStr, float utcOffset) {
        if (dateTimeStr == null || dateTimeStr.isEmpty()) {
            return START_OF_TIME;
        }

        try {
            // Hours become milliseconds before the cast: 5.5 gives 19,800,000 ms, a +05:30 zone.
            // An offset that DateTimeZone.forOffsetMillis rejects throws IllegalArgumentException
            // inside the try, so it also ends in the epoch.
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy/MM/dd HH:mm").withZone(
                    DateTimeZone.forOffsetMillis((int) (utcOffset * 60 * 60 * 1000)));
            // Text that does not match the pattern makes Joda throw IllegalArgumentException,
            // which is caught below.
            return formatter.parseDateTime(dateTimeStr);
        } catch (IllegalArgumentException e) {
            return START_OF_TIME;
        }
    }

    /**
     * Orders items by UTC start instant, earliest first, so items whose start dates are missing or
     * unparseable come first as the epoch. Equal instants return 0, leaving their relative order
     * to the sort.
     */
    public static Comparator<VideoResponse> getLiveEventComparator() {
        return (response1, response2) -> {
            DateTime timestamp1, timestamp2;
            timestamp1 = response1.getEventTimestampUTC();
            if (timestamp1 == null) {
                return 1;
            }
            timestamp2 = response2.getEventTimestampUTC();
            if (timestamp2 == null) {
                return -1;
            }
            return timestamp1.compareTo(timestamp2);
        };
    }

    /**
     * Compares every instance field, with lists and maps judged by their own equals, so two items
     * with the same id but different titles are unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        VideoResponse that = (VideoResponse) o;

        if (mSchemaId != that.mSchemaId) return false;
        // Float.compare rather than != so that two NaN offsets count as equal.
        if (Float.compare(that.mUTCOffset, mUTCOffset) != 0) return false;
        if (mChannelId != that.mChannelId) return false;
        if (mLiveEventId != that.mLiveEventId) return false;
        if (mAssetDuration != that.mAssetDuration) return false;
        if (mLiveItemId != that.mLiveItemId) return false;
        if (mVideoId != null ? !mVideoId.equals(that.mVideoId) : that.mVideoId != null) return false;
        if (mTitle != null ? !mTitle.equals(that.mTitle) : that.mTitle != null) return false;
        if (mDescription != null ? !mDescription.equals(that.mDescription) : that.mDescription != null)
            return false;
        if (mStartDate != null ? !mStartDate.equals(that.mStartDate) : that.mStartDate != null)
            return false;
        if (mFinishDate != null ? !mFinishDate.equals(that.mFinishDate) : that.mFinishDate != null)
            return false;
        if (mBroadcastDate != null ? !mBroadcastDate.equals(that.mBroadcastDate) : that.mBroadcastDate != null)
            return false;
        if (mLongTitle != null ? !mLongTitle.equals(that.mLongTitle) : that.mLongTitle != null)
            return false;
        if (mDateCreated != null ? !mDateCreated.equals(that.mDateCreated) : that.mDateCreated != null)
            return false;
        if (mDateModified != null ? !mDateModified.equals(that.mDateModified) : that.mDateModified != null)
            return false;
        if (mDateAvailability != null ? !mDateAvailability.equals(that.mDateAvailability) : that.mDateAvailability != null)
            return false;
        if (mDateAvailabilityFinish != null ? !mDateAvailabilityFinish.equals(that.mDateAvailabilityFinish) : that.mDateAvailabilityFinish != null)
            return false;
        if (mTags != null ? !mTags.equals(that.mTags) : that.mTags != null) return false;
        if (mLocation != null ? !mLocation.equals(that.mLocation) : that.mLocation != null)
            return false;
        if (mVenue != null ? !mVenue.equals(that.mVenue) : that.mVenue != null) return false;
        if (mChannel != null ? !mChannel.equals(that.mChannel) : that.mChannel != null) return false;
        if (mLiveEventTitle != null ? !mLiveEventTitle.equals(that.mLiveEventTitle) : that.mLiveEventTitle != null)
            return false;
        if (mAccessLevel != null ? !mAccessLevel.equals(that.mAccessLevel) : that.mAccessLevel != null)
            return false;
        if (mEvent != null ? !mEvent.equals(that.mEvent) : that.mEvent != null) return false;
        if (mImages != null ? !mImages.equals(that.mImages) : that.mImages != null) return false;
        if (mKeywords != null ? !mKeywords.equals(that.mKeywords) : that.mKeywords != null)
            return false;
        if (mCategories != null ? !mCategories.equals(that.mCategories) : that.mCategories != null)
            return false;
        if (mDownloadPath != null ? !mDownloadPath.equals(that.mDownloadPath) : that.mDownloadPath != null)
            return false;
        if (mDuration != null ? !mDuration.equals(that.mDuration) : that.mDuration != null)
            return false;
        return mLiveItemTitle != null ? mLiveItemTitle.equals(that.mLiveItemTitle) : that.mLiveItemTitle == null;

    }

    @Override
    public int hashCode() {
        // Folds the same thirty fields that equals compares, multiplying by 31 at each step; null
        // references add 0.
        int result = mVideoId != null ? mVideoId.hashCode() : 0;
        result = 31 * result + (mTitle != null ? mTitle.hashCode() : 0);
        result = 31 * result + (mDescription != null ? mDescription.hashCode() : 0);
        result = 31 * result + (mStartDate != null ? mStartDate.hashCode() : 0);
        result = 31 * result + (mFinishDate != null ? mFinishDate.hashCode() : 0);
        result = 31 * result + (mBroadcastDate != null ? mBroadcastDate.hashCode() : 0);
        result = 31 * result + (mLongTitle != null ? mLongTitle.hashCode() : 0);
        result = 31 * result + mSchemaId;
        result = 31 * result + (mDateCreated != null ? mDateCreated.hashCode() : 0);
        result = 31 * result + (mDateModified != null ? mDateModified.hashCode() : 0);
        result = 31 * result + (mDateAvailability != null ? mDateAvailability.hashCode() : 0);
        result = 31 * result + (mDateAvailabilityFinish != null ? mDateAvailabilityFinish.hashCode() : 0);
        result = 31 * result + (mUTCOffset != +0.0f ? Float.floatToIntBits(mUTCOffset) : 0);
        result = 31 * result + (mTags != null ? mTags.hashCode() : 0);
        result = 31 * result + (mLocation != null ? mLocation.hashCode() : 0);
        result = 31 * result + (mVenue != null ? mVenue.hashCode() : 0);
        result = 31 * result + (mChannel != null ? mChannel.hashCode() : 0);
        result = 31 * result + mChannelId;
        result = 31 * result + (mLiveEventTitle != null ? mLiveEventTitle.hashCode() : 0);
        result = 31 * result + mLiveEventId;
        result = 31 * result + (mAccessLevel != null ? mAccessLevel.hashCode() : 0);
        result = 31 * result + (mEvent != null ? mEvent.hashCode() : 0);
        result = 31 * result + (mImages != null ? mImages.hashCode() : 0);
        result = 31 * result + (mKeywords != null ? mKeywords.hashCode() : 0);
        result = 31 * result + (mCategories != null ? mCategories.hashCode() : 0);
        result = 31 * result + (mDownloadPath != null ? mDownloadPath.hashCode() : 0);
        result = 31 * result + mAssetDuration;
        result = 31 * result + (mDuration != null ? mDuration.hashCode() : 0);
        result = 31 * result + mLiveItemId;
        result = 31 * result + (mLiveItemTitle != null ? mLiveItemTitle.hashCode() : 0);
        return result;
    }

    /**
     * Kept only in source, so it has no runtime effect; it declares no elements.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AccessLevel {
    }

    public static final String ANONYMOUS = "anonymous";
    public static final String MEMBER = "member";
    public static final String PREMIUM = "premium";

    /**
     * Hooks for VideoResponse: afterRead reshapes the incoming tree, and beforeWrite adds nothing
     * to the superclass step.
     */
    public static class VideoResponseAdapterTypeFactory extends CustomizedTypeAdapterFactory<VideoResponse> {

        public VideoResponseAdapterTypeFactory() {
            super(VideoResponse.class);
        }

        // Copies nested API fields onto the top-level member names that Gson maps to fields.
        @Override
        protected JsonElement afterRead(JsonElement deserialized) {
            // Assumes the item is a JSON object; getAsJsonObject throws IllegalStateException
            // otherwise.
            JsonObject deserializedObject = deserialized.getAsJsonObject();
            if (deserializedObject.has("data")) {
                JsonObject dataObject = deserializedObject.get("data").getAsJsonObject();
                parseAsString(deserializedObject, dataObject, "description", "mDescription");
                parseAsString(deserializedObject, dataObject, "duration", "mDuration");
                // Order matters: broadcast_details below overwrites location, venue and event when
                // it carries them, since addProperty replaces an existing key.
                parseAsString(deserializedObject, dataObject, "location", "mLocation");
                parseAsString(deserializedObject, dataObject, "venue", "mVenue");
                parseAsJSONArray(deserializedObject, dataObject, "tags", "mTags");
                parseAsString(deserializedObject, dataObject, "event", "mEvent");
                parseAsString(deserializedObject, dataObject, "start_date", "mStartDate");
                parseAsString(deserializedObject, dataObject, "finish_date", "mFinishDate");
                // Reads data.type.title.offset rather than a key of data itself.
                parseOffset(deserializedObject, dataObject, "mUTCOffset");
                parseAsString(deserializedObject, dataObject, "broadcast_date", "mBroadcastDate");
                // Example: {"thumbnail":{"path":"p"}} becomes a thumbnail entry whose path is "p",
                // which getThumbnailUrl then returns.
                parseAsJSONObject(deserializedObject, dataObject, "images", "mImages");

                JsonObject channelObject;
                // Both channel and podcast write mChannel and mChannelId; when both are present
                // the podcast values, written later, win.
                if (dataObject.has("channel")) {
                    channelObject = dataObject.get("channel").getAsJsonObject();
                    parseAsString(deserializedObject, channelObject, "title", "mChannel");
                    parseAsInt(deserializedObject, channelObject, "id", "mChannelId");
                }

                if (dataObject.has("podcast")) {
                    channelObject = dataObject.get("podcast").getAsJsonObject();
                    parseAsString(deserializedObject, channelObject, "title", "mChannel");
                    parseAsInt(deserializedObject, channelObject, "id", "mChannelId");
                }

                JsonObject liveObject;
                // The live title and id go to mLiveEventTitle and mLiveEventId here, and again to
                // mLiveItemTitle and mLiveItemId below, so both pairs hold the same values.
                if (dataObject.has("live")) {
                    liveObject = dataObject.get("live").getAsJsonObject();
                    parseAsString(deserializedObject, liveObject, "title", "mLiveEventTitle");
                    parseAsInt(deserializedObject, liveObject, "id", "mLiveEventId");
                }

                JsonObject broadcastDetails;
                if (dataObject.has("broadcast_details")) {
                    broadcastDetails = dataObject.get("broadcast_details").getAsJsonObject();
                    parseAsString(deserializedObject, broadcastDetails, "location", "mLocation");
                    parseAsString(deserializedObject, broadcastDetails, "venue", "mVenue");
                    parseAsString(deserializedObject, broadcastDetails, "event", "mEvent");
                }

                // Builds a type → en_US map. Entries without title.type or title.en_US are skipped,
                // and if a type repeats, the last entry wins.
                if (dataObject.has("keywords")) {
                    // Each element must be an object; a string or number there throws from
                    // getAsJsonObject.
                    JsonArray keywordsArray = dataObject.get("keywords").getAsJsonArray();
                    Iterator<JsonElement> it = keywordsArray.iterator();
                    JsonObject keywordsParsed = new JsonObject();

                    while (it.hasNext()) {
                        JsonObject keywordObj = it.next().getAsJsonObject();
                        if (keywordObj.has("title")) {
                            JsonObject keywordTitle = keywordObj.get("title").getAsJsonObject();
                            if (keywordTitle.has("type") && keywordTitle.has("en_US")) {
                                keywordsParsed.addProperty(keywordTitle.get("type").getAsString(), keywordTitle.get("en_US").getAsString());
                            }
                        }
                    }

                    // Added even when no entry qualified, giving an empty map rather than null.
                    deserializedObject.add("mKeywords", keywordsParsed);
                }

                // Example: [{"title":{"en_US":"News"}}, {"title":{}}, {}] yields ["News", null];
                // the second keeps a null slot, and the third has no title and is dropped.
                if (dataObject.has("category")) {
                    JsonArray categoriesArray = dataObject.get("category").getAsJsonArray();
                    Iterator<JsonElement> it = categoriesArray.iterator();
                    JsonArray categoriesParsed = new JsonArray();

                    while (it.hasNext()) {
                        JsonObject categoryObj = it.next().getAsJsonObject();
                        if (categoryObj.has("title")) {
                            JsonObject categoryTitle = categoryObj.get("title").getAsJsonObject();
                            JsonElement enUs = categoryTitle.get("en_US");
                            String stringValue = enUs == null || enUs.isJsonNull() ? null : enUs.getAsString();
                            JsonElement category = stringValue == null ? JsonNull.INSTANCE : new JsonPrimitive(stringValue);
                            categoriesParsed.add(category);
                        }
                    }

                    deserializedObject.add("mCategories", categoriesParsed);
                }

                if (dataObject.has("live")) {
                    liveObject = dataObject.get("live").getAsJsonObject();
                    parseAsInt(deserializedObject, liveObject, "id", "mLiveItemId");
                    parseAsString(deserializedObject, liveObject, "title", "mLiveItemTitle");
                }
            }

            JsonObject jsonObject;
            // Outside the data check, so accessibility is read from the top-level availability
            // even when data is absent.
            if (deserializedObject.has("availability")) {
                jsonObject = deserializedObject.get("availability").getAsJsonObject();
                parseAsString(deserializedObject, jsonObject, "accessibility", "mAccessLevel");
            }

            JsonObject assetObject;
            // Only assets[0] is read; an empty array leaves mDownloadPath and mAssetDuration at
            // null and 0.
            if (deserializedObject.has("assets")) {
                JsonArray assets = deserializedObject.get("assets").getAsJsonArray();
                if (assets.size() > 0) {
                    jsonObject = assets.get(0).getAsJsonObject();

                    if (jsonObject.has("data")) {
                        assetObject = jsonObject.get("data").getAsJsonObject();

                        // A JSON null filePath leaves mDownloadPath unset, so getDownloadPath
                        // returns null rather than the base alone.
                        if (assetObject.has("filePath") && !assetObject.get("filePath").isJsonNull()) {
                            deserializedObject.addProperty("mDownloadPath",  assetObject.get("filePath").getAsString());
                        }

                        parseAsInt(deserializedObject, assetObject, "duration", "mAssetDuration");
                    }
                }
            }

            // The same tree is returned after being changed in place.
            return deserialized;
        }

        @Override
        protected void beforeWrite(VideoResponse source, JsonElement toSerialize) {
            super.beforeWrite(source, toSerialize);
        }

        /**
         * Writes nothing when the key is absent or JSON null, leaving any earlier value under
         * rootToSave. getAsInt also accepts a numeric string such as "12"; other text throws
         * NumberFormatException.
         */
        public static void parseAsInt(JsonObject root, JsonObject dataObject, String elementToParse, String rootToSave) {
            if (dataObject.has(elementToParse)) {
                JsonElement element = dataObject.get(elementToParse);
                if (!(element instanceof JsonNull)) {
                    root.addProperty(rootToSave, element.getAsInt());
                }
            }
        }

        /**
         * Same as the five-argument form with a null format.
         */
        public static void parseAsString(JsonObject root, JsonObject dataObject, String elementToParse, String rootToSave) {
            parseAsString(root, dataObject, elementToParse, rootToSave, null);
        }

        /**
         * Numbers are kept as text, so a value of 90 is stored as "90"; an absent or JSON null
         * value leaves rootToSave untouched, so an earlier write survives.
         */
        public static void parseAsString(JsonObject root, JsonObject dataObject, String elementToParse, String rootToSave, String format) {
            if (dataObject.has(elementToParse)) {
                JsonElement element = dataObject.get(elementToParse);
                if (!(element instanceof JsonNull)) {
                    root.addProperty(rootToSave, element.getAsString());
                }
            }
        }

        /**
         * Walks from type to title and writes nothing when either key is missing.
         */
        private static void parseOffset(JsonObject root, JsonObject dataObject, String rootToSave) {
            if (dataObject.has("type")) {
                JsonObject type = dataObject.getAsJsonObject("type");
                if (type.has("title")) {
                    JsonObject title = type.getAsJsonObject("title");
                    parseAsFloat(root, title, "offset", rootToSave);
                }
            }
        }

        /**
         * Stores the value as a float; a numeric string such as "5.5" converts as well.
         */
        private static void parseAsFloat(JsonObject root, JsonObject dataObject, String elementToParse, String rootToSave) {
            if (dataObject.has(elementToParse) && !dataObject.get(elementToParse).isJsonNull()) {
                root.addProperty(rootToSave, dataObject.get(elementToParse).getAsFloat());
            }
        }

        /**
         * An absent or JSON null value writes nothing; a non-object value throws
         * IllegalStateException from getAsJsonObject.
         */
        public static void parseAsJSONObject(JsonObject root, JsonObject dataObject, String elementToParse, String rootToSave) {
            if (dataObject.has(elementToParse)) {
                JsonElement element = dataObject.get(elementToParse);
                if (!(element instanceof JsonNull)) {
                    root.add(rootToSave, element.getAsJsonObject());
                }
            }
        }

        private static void parseAsJSONArray(JsonObject root, JsonObject dataObject, String elementToParse, String rootToSave) {
            if (dataObject.has(elementToParse)) {
                root.add(rootToSave, dataObject.get(elementToParse).getAsJsonArray());
            }
        }
    }
}
