/*
 * Gson-serialized record of one asset view, naming the content, asset, schema, title, duration and
 * user agent, along with a fixed site tag and logging flag. The constructor derives the schema
 * name from the schema id through getSchemaName. AssetViewJournal uses the same lookup, so both
 * payloads name a schema the same way.
 */
package au.com.dallazo.net.media;

import androidx.annotation.IntDef;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AssetView {

    /**
     * These are the only two values that the ASSET_TYPE annotation below accepts for an annotated
     * int.
     */
    public static final int VOD_ASSET = 0;
    public static final int LIVE_ASSET = 1;

    /**
     * Every AssetView and AssetViewJournal sends this string as its site value.
     */
    public static final String BOOM_ANALYTICS_SITE_TAG = "ExamplePlay Android";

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
    private String mSite = BOOM_ANALYTICS_SITE_TAG;

    @SerializedName("title")
    private String mTitle;

    @SerializedName("duration")
    private int mDuration;

    @SerializedName("userAgent")
    private String mUserAgent;

    public AssetView(int schemaId, int duration, int assetId, int isLiveAsset, String title, String userAgent, int mediaItemId) {
        mSchemaId = schemaId;
        mSchema = getSchemaName(schemaId);
        mDuration = duration;
        mAssetId = assetId;
        mIsLiveAsset = isLiveAsset;
        mTitle = title;
        mUserAgent = userAgent;
        mMediaItemId = mediaItemId;
    }

    /**
     * With source retention, the check exists only for lint and compile-time tools; nothing
     * enforces these values at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({VOD_ASSET, LIVE_ASSET})
    public  @interface ASSET_TYPE {
    }

    /**
     * Translate a schema id into its schema name.
     */
    static String getSchemaName(int schemaType) {
        // Ids outside 200 to 207 map to "unknown" instead of failing, so any id still yields a
        // payload; for example, 203 gives "clip" and 199 gives "unknown".
        switch (schemaType) {
            case 200:
                return "channel";
            case 201:
                return "ondemand";
            case 202:
                return "movie";
            case 203:
                return "clip";
            case 204:
                return "promo";
            case 205:
                return "live";
            case 206:
                return "radio";
            case 207:
                return "music-video";
            default:
                return "unknown";
        }
    }

}
