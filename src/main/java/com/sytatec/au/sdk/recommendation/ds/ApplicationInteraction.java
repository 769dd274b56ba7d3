/*
 * Reads every row of the application_interaction table through DataService and groups the rows
 * into one VideoMap per video id. Each map starts with fixed defaults and then gets one numeric
 * entry per field_name. Grouping works by comparing each row's id with the previous row's, so it
 * depends on the ORDER BY video_id in the query.
 */
package com.sytatec.au.sdk.recommendation.ds;

import android.database.Cursor;

import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.LinkedList;
import java.util.List;

public class ApplicationInteraction {
    private static String TAG = ApplicationInteraction.class.getCanonicalName();

    public static List<VideoMap> loadApplicationInteractions() {
        List<VideoMap> videos = new LinkedList<VideoMap>();

        ServiceBroker ispd = ServiceBroker.getInstance();

        // Without a broker, the method returns an empty list rather than throwing.
        if (ispd == null) {
            LogIncoming.logError(TAG, "Failed to get service broker");
            return videos;
        }
        DataService dataservice = ispd.getService(DataService.class);

        Cursor cur = null;
        try {
            cur = dataservice.rawQuery("select video_id, field_name, field_value FROM application_interaction order by video_id");
            String currentId = "";
            VideoMap vm = new VideoMap();

            while (cur != null && cur.moveToNext()) {
                String videoId = cur.getString(0);
                // A new map starts only when the id changes, so rows a, a, b give two maps, and
                // the two a rows are merged into the first.
                if (!videoId.equals(currentId)) {
                    vm = new VideoMap();
                    vm.put(VideoMap.VIDEO_ID, videoId);
                    vm.put(VideoMap.TIME_LAST_SEEN, 0);
                    vm.put(VideoMap.FIRST_REC_PUBLISHED, 0);
                    // These defaults are written before the row's fields, so a field_name equal to
                    // one of these keys overwrites the default.
                    vm.put(VideoMap.DURATION, 30.0);
                    vm.put(VideoMap.PERCENT_WATCHED_KEY, 1.0);
                    vm.put(VideoMap.DURATION_WATCHED, 30.0);

                    videos.add(vm);
                    currentId = videoId;
                }

                // The field name also goes into mapFeats, so that set lists the features loaded
                // for this video.
                vm.mapFeats.add(cur.getString(1));
                vm.put(cur.getString(1), cur.getDouble(2));
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cur != null) {
                cur.close();
            }
        }
        return videos;
    }
}
