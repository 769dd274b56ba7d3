/*
 * Represents one analytics event as a row of the sensation table. It is built with a recording
 * identifier and start data, built with end data, or read back from a Cursor. toContentValues
 * turns it into a row for writing. Start and end data are EncodedMaps converted to and from JSON
 * through EncodingUtils, and absent parts are left out of the row.
 */
package com.sytatec.au.sdk.analytics.sensation;

import android.content.ContentValues;
import android.database.Cursor;

import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Map;

import org.json.JSONException;

/**
 * An analytics event as stored in the sensation table.
 */
public class Sensation {
    /**
     * Describes columns in user sensation table.
     */
    public enum SensationTableColumn {
        /**
         * The Cursor constructor reads columns by ordinal, so a query must return them in this
         * declaration order, ID at 0 through END_TIME at 6. Reordering the constants would misread
         * rows.
         */
        ID("_id"),
        EVENT_TYPE("event_type"),
        RECORDING_IDENTIFIER("recording_identifier"),
        START_DATA("start_data"),
        END_DATA("end_data"),
        START_TIME("start_time"),
        END_TIME("end_time");

        public String mColumnName;

        private SensationTableColumn(String name) {
            mColumnName = name;
        }
    }

    private final int eventType;

    private String recordingIdentifier;

    public long endTime;

    EncodedMap<String, Object> startData;
    EncodedMap<String, Object> endData;

    private long startTime;

    /**
     * Creates a sensation with a recording identifier and start data.
     */
    Sensation(int eventType, String recordingIdentifier, Map<String, ?> startData, long startTime) {
        this.eventType = eventType;
        this.recordingIdentifier = recordingIdentifier;
        this.startData = new EncodedMap<String, Object>(startData);
        this.startTime = startTime;
    }

    /**
     * Creates a sensation with end data; the event type is also stored in the end data.
     */
    Sensation(int eventType, Map<String, ?> endData, long endTime) {
        this.eventType = eventType;
        this.endData = new EncodedMap<String, Object>(endData);
        // The event type is written into the end data as well as kept in the field.
        this.endData.put("event_type", eventType);
        this.endTime = endTime;
    }

    public Sensation(Cursor cursor) throws Exception {
        checkColumns(cursor);
        // The ID column at ordinal 0 is not read.
        eventType = cursor.getInt(SensationTableColumn.EVENT_TYPE.ordinal());
        recordingIdentifier = cursor.getString(SensationTableColumn.RECORDING_IDENTIFIER.ordinal());

        startData = decodeMap(cursor, SensationTableColumn.START_DATA.ordinal());
        endData = decodeMap(cursor, SensationTableColumn.END_DATA.ordinal());

        startTime = cursor.getLong(SensationTableColumn.START_TIME.ordinal());
        endTime = cursor.getLong(SensationTableColumn.END_TIME.ordinal());
    }

    private static EncodedMap<String, Object> decodeMap(Cursor cursor, int index) throws Exception {
        final String json = cursor.getString(index);
        // A null column gives a null map, which toContentValues then leaves out.
        return json == null ? null : new EncodedMap<String, Object>(EncodingUtils.parseMap(json, null));
    }

    private static void checkColumns(Cursor cursor) {
        if (LogIncoming.enabled) {
            for (SensationTableColumn col : SensationTableColumn.values()) {
                // looks up the name of each expected column
                cursor.getColumnName(col.ordinal());
            }
        }
    }

    public final ContentValues toContentValues() throws JSONException {
        final ContentValues values = new ContentValues();
        values.put(SensationTableColumn.EVENT_TYPE.mColumnName, eventType);
        if (startData != null) {
            values.put(SensationTableColumn.START_DATA.mColumnName, EncodingUtils.toJson(startData));
        }
        if (endData != null) {
            // Null end data is simply omitted, but present and empty end data is rejected.
            if (endData.isEmpty()) throw new IllegalArgumentException("Sensation end data must not be empty");
            values.put(SensationTableColumn.END_DATA.mColumnName, EncodingUtils.toJson(endData));
        }
        // Times of zero or less are not written.
        if (startTime > 0)
            values.put(SensationTableColumn.START_TIME.mColumnName, startTime);
        if (endTime > 0)
            values.put(SensationTableColumn.END_TIME.mColumnName, endTime);

        if (recordingIdentifier != null)
            values.put(SensationTableColumn.RECORDING_IDENTIFIER.mColumnName, recordingIdentifier);

        return values;
    }

    public final void addEndData(Map<String, ?> map) {
        // When there is no end data yet, it starts as a copy of the map and the loop below puts
        // the same entries again. Otherwise, keys in the map overwrite existing ones.
        if (endData == null) {
            endData = new EncodedMap<String, Object>(map);
        }
        for (String key : map.keySet())
            endData.put(key, map.get(key));
    }

    @Override
    public String toString() {
        return "Sensation [mEventType=" + eventType + ", mRecordingIdentifier=" + recordingIdentifier + ", mStartData=" + startData + ", mEndData=" + endData + ", mStartTime=" + startTime + ", mEndTime=" + endTime + "]";
    }

}
