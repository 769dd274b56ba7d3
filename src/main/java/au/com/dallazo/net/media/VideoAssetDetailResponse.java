/*
 * Holds a video asset's details parsed by Gson: status, HLS and MPD manifest paths, duration in
 * seconds, numeric id and a play token. The nested adapter factory's afterRead swaps the response
 * root for its inner "asset" object, so the fields come from that object. The root's "playToken"
 * is first copied into the asset under the key mPlayToken.
 */
package au.com.dallazo.net.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class VideoAssetDetailResponse {
    @SerializedName(value="status")
    private String mStatus;

    @SerializedName(value="hlsManifestPath")
    private String mHlsManifestPath;

    @SerializedName(value="mpdManifestPath")
    private String mMpdManifestPath;

    /**
     * A missing duration leaves the Java default of 0.
     */
    @SerializedName(value="duration")
    private int mDurationSeconds;

    @SerializedName(value="id")
    private int mAssetId;

    private String mPlayToken;

    public String getStatus() {
        return mStatus;
    }

    public String getHlsManifestPath() {
        return mHlsManifestPath;
    }

    public String getMpdManifestPath() {
        return mMpdManifestPath;
    }

    public int getDurationSeconds() {
        return mDurationSeconds;
    }

    public int getAssetId() {
        return mAssetId;
    }

    public String getPlayToken() {
        return mPlayToken;
    }

    /**
     * The MPD path is the only field with a setter, so it is the only one that can be replaced
     * after parsing.
     */
    public void setMpdManifestPath( String mpdManifestPath ){
        mMpdManifestPath = mpdManifestPath;
    }

    @Override
    public String toString() {
        return "VideoAssetDetailResponse{" +
                "mStatus='" + mStatus + '\'' +
                ", mHlsManifestPath='" + mHlsManifestPath + '\'' +
                ", mMpdManifestPath='" + mMpdManifestPath + '\'' +
                ", mDurationSeconds=" + mDurationSeconds +
                ", mAssetId=" + mAssetId +
                ", mPlayToken='" + mPlayToken + '\'' +
                '}';
    }

    public static class VideoDetailAssetTypeConverter extends CustomizedTypeAdapterFactory<VideoAssetDetailResponse> {
        public VideoDetailAssetTypeConverter() {
            super(VideoAssetDetailResponse.class);
        }

        @Override
        protected void beforeWrite(VideoAssetDetailResponse videoAssetDetailResponse, JsonElement jsonElement) {
            // Only delegates, so writing behaves exactly as in the base factory.
            super.beforeWrite(videoAssetDetailResponse, jsonElement);
        }

        // Unwraps the nested "asset" object and carries the top-level play token into it
        @Override
        protected JsonElement afterRead(JsonElement jsonElement) {
            JsonObject jsonObjectRoot = jsonElement.getAsJsonObject();
            // If the root lacks "asset", get returns null and this line throws. It also throws if
            // "asset" is not an object.
            JsonObject jsonObjectAsset = jsonObjectRoot.get("asset").getAsJsonObject();
            if( jsonObjectRoot.has( "playToken" ) && !jsonObjectRoot.get( "playToken" ).isJsonNull() ){
                // This overwrites any "mPlayToken" already inside the asset. A JSON null token
                // is skipped.
                jsonObjectAsset.addProperty("mPlayToken", jsonObjectRoot.get("playToken").getAsString());
            }
            // Every other root key besides "asset" and "playToken" is dropped here.
            return jsonObjectAsset;
        }
    }
}
