/*
 * Gson payload for one playback journal event, tied to an asset view by its uuid. It carries the
 * current and previous playhead, the event name, the stream manifest type and a play token. The
 * constructor fills every field and derives the schema name from the schema id through
 * AssetView.getSchemaName, and site and dbLogging start at the same fixed values AssetView uses.
 * toString prints every serialized field for logging.
 */
package au.com.dallazo.net.media;

import androidx.annotation.StringDef;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AssetViewJournal {

    /**
     * These are the event names that PLAY_EVENT allows; the constructor takes a plain String, so
     * any other text is stored and sent as given.
     */
    public static final String PLAYING = "playing";
    public static final String PAUSED = "paused";
    public static final String COMPLETE = "complete";

    /**
     * Strings sent as manifestType for MPEG-DASH and HLS streams.
     */
    public static final String MANIFEST_MPEG_DASH = "mpd";
    public static final String MANIFEST_HLS = "hls";

    public AssetViewJournal(String uuid, int schemaId, int mediaItemId, int assetId, int isLiveAsset,
                            String title, int currentPositionSeconds, int previousPositionSeconds,
                            String event, String manifestType, String playToken) {
        mUuidAssetView = uuid;
        mSchemaId = schemaId;
        mMediaItemId = mediaItemId;
        mAssetId = assetId;
        mIsLiveAsset = isLiveAsset;
        mTitle = title;
        // The schema name is computed here rather than passed in, so schema and idSchema always
        // agree for objects built through this constructor.
        mSchema = AssetView.getSchemaName(schemaId);
        mCurrentPositionSeconds = currentPositionSeconds;
        mPreviousPositionSeconds = previousPositionSeconds;
        mEvent = event;
        mManifestType = manifestType;
        mPlayToken = playToken;
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({PLAYING, PAUSED, COMPLETE})
    public @interface PLAY_EVENT {
    }

    @SerializedName("uuidAssetView")
    private String mUuidAssetView;

    @SerializedName("idSchema")
    private int mSchemaId;

    @SerializedName("schema")
    private String mSchema;

    @SerializedName("idContent")
    private int mMediaItemId;

    @SerializedName("idAsset")
    private int mAssetId;

    @SerializedName("dbLogging")
    private int mDbLogging = 1; // always 1

    @SerializedName("isLiveAsset")
    private int mIsLiveAsset;

    @SerializedName("site")
    private String mSite = AssetView.BOOM_ANALYTICS_SITE_TAG;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("current")
    private int mCurrentPositionSeconds; // current playhead in seconds

    @SerializedName("previous")
    private int mPreviousPositionSeconds; // previous playhead in seconds

    @SerializedName("event")
    private String mEvent;

    @SerializedName("manifestType")
    private String mManifestType;

    /**
     * This is the only final field, and the constructor assigns it exactly once.
     */
    @SerializedName("playToken")
    private final String mPlayToken;

    @Override
    public String toString() {
        // The output includes the play token and the title, so it shows everything the payload
        // sends.
        return "AssetViewJournal{" +
                "mUuidAssetView='" + mUuidAssetView + '\'' +
                ", mSchemaId=" + mSchemaId +
                ", mSchema='" + mSchema + '\'' +
                ", mMediaItemId=" + mMediaItemId +
                ", mAssetId=" + mAssetId +
                ", mDbLogging=" + mDbLogging +
                ", mIsLiveAsset=" + mIsLiveAsset +
                ", mSite='" + mSite + '\'' +
                ", mTitle='" + mTitle + '\'' +
                ", mCurrentPositionSeconds=" + mCurrentPositionSeconds +
                ", mPreviousPositionSeconds=" + mPreviousPositionSeconds +
                ", mEvent='" + mEvent + '\'' +
                ", mManifestType='" + mManifestType + '\'' +
                ", mPlayToken='" + mPlayToken + '\'' +
                '}';
    }
}
