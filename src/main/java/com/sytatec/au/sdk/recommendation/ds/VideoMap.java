/*
 * A string-keyed HashMap describing one video, with public key constants for its entries and a
 * mapFeats set of feature names. getString casts an entry to String, and getNumber converts
 * Boolean, Integer, Long and Double entries to a double, logging any other type.
 */
package com.sytatec.au.sdk.recommendation.ds;

import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class VideoMap extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;
	static String UNKNOWN = "unknown";
    static String NONE_VALUE = "none";

    public static String VIDEO_ID = "vid_id";
    public static String AUTHOR_NAME = "authorName";
    public static String DURATION = "duration";
    public static String TIME_LAST_SEEN = "vid_time_last_seen";
    public static String HAS_SHARED = "com.sytatec.au.videomanagement.Video.HAS_SHARED";
    public static String DURATION_WATCHED = "com.sytatec.au.database.Table.VIDEO.duration_watched";
    public static String FIRST_REC_PUBLISHED = "first_rec_published";
    public static String BINNED = "binned";
    public static String LIKED = "liked";
    public static String PERCENT_WATCHED_KEY = "PERCENTAGE_WATCHED";
    public static String PREFETCH_STATUS = "prefetch_status";

    /**
     * ApplicationInteraction adds one name here for each field_name it loads into the map.
     */
    public Set<String> mapFeats=new HashSet<String>();

    public VideoMap() {
        super();
    }
    public final String getString(String key) {
    	// A missing key is also logged, since null is not a String, and then returns null; any
    	// other non-String value is logged and the cast then throws ClassCastException.
    	if(!(this.get(key) instanceof String))
    		LogIncoming.logError("VideoMap.getString not string value",key);
        return (String) this.get(key);
    }

    /**
     * Boolean true gives 1.0, false gives 0.0 and Integer 3 gives 3.0, while a missing key or an
     * unsupported type such as Float leaves the result at 0.
     */
    public final double getNumber(String key) {
        double value = 0;
        Object ob = this.get(key);
        if (ob == null) {
            LogIncoming.logVerbose(VideoMap.class.getName(), "Missing data: "+key);
        }
        else if (ob instanceof Boolean) {
            value = ((Boolean) ob ? 1.0 : 0.0);
        }
        else if (ob instanceof Integer) {
            value = (double)(Integer) ob;
        }
        else if (ob instanceof Long) {
            value = (double)(Long) ob;
        }
        else if (ob instanceof Double) {
            value = (Double) ob;
        } else {
            LogIncoming.logError(VideoMap.class.getName(), "Unsupported type: " + ob.getClass().getName());
        }

        return value;
    }
}
