/*
 * Describes a channel, either read from JSON by Gson or built in code through Builder, and turns
 * its stored image paths into sized image URLs. ChannelTypeAdapterFactory copies values out of a
 * nested data object onto the top level under the Java field names before Gson maps them, which is
 * how the unannotated fields get filled. The channel type is stored as text and mapped back to the
 * int constants in getChannelType. The entitlement access level falls back to a default when none
 * was set.
 */
package au.com.dallazo.net.media;

import androidx.annotation.IntDef;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Channel {

    @SerializedName("title")
    private String mChannelName;

    @SerializedName("id")
    private int mChannelId;

    /**
     * The availability date is kept as the raw string from the JSON and is never parsed.
     */
    @SerializedName("dateAvailability")
    private String availableDate;

    @SerializedName("slug")
    private String mSlug;

    /**
     * Fields without annotations are matched by Gson under their own names, which are the keys
     * that afterRead adds to the JSON tree.
     */
    private String mChannelType;

    private String mDescription;

    private String mCmsId;

    private List<Category> mCategories;

    /**
     * Outer keys are image kinds such as title, poster, header and feature; getImageUrl reads only
     * the path entry of each inner map.
     */
    private Map<String, Map<String, String>> mImages;

    private UserContentAccessLevel mEntitlementsAccessLevel;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({CHANNEL_TYPE_VIDEO, CHANNEL_TYPE_RADIO, CHANNEL_TYPE_UNKNOWN})
    @interface ChannelType {
    }

    /**
     * getChannelType compares the stored text against the decimal forms of these values, "1289"
     * and "1290".
     */
    public static final int CHANNEL_TYPE_VIDEO = 1289;
    public static final int CHANNEL_TYPE_RADIO = 1290;
    public static final int CHANNEL_TYPE_UNKNOWN = -5000;

    private Channel(int channelId, String channelName, Map<String, Map<String, String>> images,
                    @ChannelType int channelType, UserContentAccessLevel accessLevel,
                    String description) {
        mChannelName = channelName;
        mChannelId = channelId;
        mImages = images;
        // The type is stored as text so that a built channel reads back the same way as a parsed
        // one; for example, CHANNEL_TYPE_UNKNOWN becomes "-5000", which getChannelType maps back
        // to unknown.
        mChannelType = String.valueOf(channelType);
        mEntitlementsAccessLevel = accessLevel;
        mDescription = description;
    }

    public String getChannelName() {
        return mChannelName;
    }

    public int getChannelId() {
        return mChannelId;
    }

    /**
     * Returns null for built channels and for JSON without a category array, unlike
     * CategoriesWrapper.getCategories.
     */
    public List<Category> getCategories() {
        return mCategories;
    }

    public String getAvailableDate() {
        return availableDate;
    }

    public Map<String, Map<String, String>> getImages() {
        return mImages;
    }

    public String getCmsId() {
        return mCmsId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setEntitlementsAccessLevel(UserContentAccessLevel entitlementsAccessLevel) {
        mEntitlementsAccessLevel = entitlementsAccessLevel;
    }

    public UserContentAccessLevel getEntitlementsAccessLevel() {
        // When no level is set, each call creates a new UserContentAccessLevel(0, false), and that
        // default is not stored.
        if (mEntitlementsAccessLevel == null) {
            return new UserContentAccessLevel(0, false);
        } else {
            return mEntitlementsAccessLevel;
        }
    }

    public String getSlug() {
        return mSlug;
    }

    public String getShareUrl(String baseUrl) {
        return getShareUrlFromSlug(mSlug, baseUrl);
    }

    public int getChannelType() {
        // The string comparison maps "1289" to video and "1290" to radio; null or any other text,
        // including "0" from a Builder whose type was never set, maps to unknown.
        return "1289".equals(mChannelType) ? CHANNEL_TYPE_VIDEO :
                "1290".equals(mChannelType) ? CHANNEL_TYPE_RADIO :
                        CHANNEL_TYPE_UNKNOWN;
    }

    @Override
    public String toString() {
        return "Channel{" +
                "mChannelName='" + mChannelName + '\'' +
                ", mChannelId=" + mChannelId +
                ", availableDate='" + availableDate + '\'' +
                ", mSlug='" + mSlug + '\'' +
                ", mChannelType='" + mChannelType + '\'' +
                ", mDescription='" + mDescription + '\'' +
                ", mCmsId='" + mCmsId + '\'' +
                ", mCategories=" + mCategories +
                ", mImages=" + mImages +
                ", mEntitlementsAccessLevel=" + mEntitlementsAccessLevel +
                '}';
    }

    /**
     * A key is copied only when it is present and not JSON null, and numbers become text, so
     * "channel-type": 1289 is stored as "1289".
     */
    private static void parseAsString(JsonObject builder, JsonObject source, String key, String newKey) {
        if (source.has(key) && !source.get(key).isJsonNull()) {
            builder.addProperty(newKey, source.get(key).getAsString());
        }
    }

    /**
     * A null slug returns the base URL alone; otherwise the slug is appended with no separator, so
     * base "x/" and slug "abc" give "x/abc".
     */
    public static String getShareUrlFromSlug(String slug, String baseUrl) {
        if (slug == null) {
            return baseUrl;
        } else {
            return baseUrl + slug;
        }
    }

    public static String getChannelImageUrl(int width, int height, Channel channel) {
        return channel.getTitleUrl(width, height);
    }

    private String getImageUrl(String imageType) {
        String imageUrl = null;
        // A null image map, a missing image kind, or a missing path entry all yield null here.
        if (mImages != null && mImages.containsKey(imageType)) {
            imageUrl = mImages.get(imageType).get("path");
        }
        return imageUrl;
    }

    public String getTitleUrl(int width, int height) {
        return getImageUrl(width, height, getImageUrl("title"));
    }

    public String getPosterUrl(int width, int height) {
        return getImageUrl(width, height, getImageUrl("poster"));
    }

    public String getHeaderUrl(int width, int height) {
        return getImageUrl(width, height, getImageUrl("header"));
    }

    public String getFeatureUrl(int width, int height) {
        return getImageUrl(width, height, getImageUrl("feature"));
    }

    /**
     * Null or empty paths never reach MediaApiClient, so each sized image getter returns null
     * instead of a URL built from nothing.
     */
    private static String getImageUrl(int width, int height, String imageUrlPath) {
        String imageUrl = null;
        if (imageUrlPath != null && !imageUrlPath.isEmpty()) {
            imageUrl = MediaApiClient.getImageUrl(width, height, imageUrlPath);
        }
        return imageUrl;
    }

    /**
     * Unset builder fields keep their Java defaults: id 0, type 0 (read back as unknown) and null
     * for the rest. Slug, CMS id, categories and availability date cannot be set here, so a built
     * channel's share URL is just the base URL.
     */
    public static class Builder {

        private int mChannelId;
        private String mChannelName;
        private Map<String, Map<String, String>> mImages;
        @ChannelType
        private int mType;
        private UserContentAccessLevel mAccessLevel;
        private String mDescription;

        public Builder setChannelName(String channelName) {
            mChannelName = channelName;
            return this;
        }

        public Builder setChannelId(int channelId) {
            mChannelId = channelId;
            return this;
        }

        public Channel build() {
            return new Channel(mChannelId, mChannelName, mImages, mType, mAccessLevel, mDescription);
        }

        public Builder setImages(Map<String, Map<String, String>> images) {
            mImages = images;
            return this;
        }

        public Builder setType(@ChannelType int type) {
            mType = type;
            return this;
        }

        public Builder setAccessLevel(UserContentAccessLevel accessLevel) {
            mAccessLevel = accessLevel;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }
    }

    /**
     * Reshapes each channel's JSON tree in afterRead before Gson maps it; beforeWrite adds nothing
     * beyond the base class.
     */
    public static class ChannelTypeAdapterFactory extends CustomizedTypeAdapterFactory<Channel> {

        public ChannelTypeAdapterFactory() {
            super(Channel.class);
        }

        @Override
        protected void beforeWrite(Channel source, JsonElement toSerialize) {
            super.beforeWrite(source, toSerialize);
        }

        @Override
        protected JsonElement afterRead(JsonElement deserialized) {
            // A root that is not an object, a data member that is not an object, a category value
            // that is not an array, or an entry that is not an object each throws
            // IllegalStateException, and the base adapter turns that into a null Channel.
            JsonObject deserializedJsonObject = deserialized.getAsJsonObject();
            if (deserializedJsonObject.has("data")) {
                // Values are copied to the top level under the Java field names; the data member
                // itself stays in the tree, and Gson skips it because no field is named data.
                JsonObject dataJsonObject = deserializedJsonObject.get("data").getAsJsonObject();
                VideoResponse.VideoResponseAdapterTypeFactory.parseAsJSONObject(deserializedJsonObject, dataJsonObject, "images", "mImages");
                parseAsString(deserializedJsonObject, dataJsonObject, "channel-type", "mChannelType");
                parseAsString(deserializedJsonObject, dataJsonObject, "description", "mDescription");
                parseAsString(deserializedJsonObject, dataJsonObject, "cmsid", "mCmsId");
                // The array is rebuilt element by element in the same order, so each entry must be
                // a JSON object.
                if (dataJsonObject.has("category")) {
                    JsonArray jsonArray = dataJsonObject.get("category").getAsJsonArray();
                    Iterator<JsonElement> iterator = jsonArray.iterator();
                    JsonArray categories = new JsonArray();
                    while (iterator.hasNext()) {
                        JsonObject category = iterator.next().getAsJsonObject().getAsJsonObject();
                        categories.add(category);
                    }
                    deserializedJsonObject.add("mCategories", categories);
                }
            }
            return deserialized;
        }

    }
}
