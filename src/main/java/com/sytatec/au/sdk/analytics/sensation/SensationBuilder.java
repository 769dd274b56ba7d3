/*
 * Collects the fields of one analytics event in a string-keyed map, together with the numeric
 * event code taken from a SensationTypes constant when the builder is constructed. Callers create
 * a builder for a type and then chain put, setTimestamp, putIfAbsent or addToList. Each of these
 * turns an attribute enum constant into its API key string through getApiKey and writes to the one
 * shared data map. Each nested attribute enum lists the keys for one kind of event, and
 * SensationTypes pairs each event code with the values of one of those enums. putAll instead
 * merges raw string keys straight into the map.
 */
package com.sytatec.au.sdk.analytics.sensation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sensation builder interface exposed to create sensation objects
 */

public class SensationBuilder {
    private static final String TAG = SensationBuilder.class.getSimpleName();
    /**
     * Fixed at construction from the type's mSensationCode; for example, ISDK_VIDEO_PLAY_EVENT
     * gives 39.
     */
    public final int eventCode;
    /**
     * Keys are API key strings, not enum constants, so attributes from different enums that share
     * a key such as "timestamp" write to the same entry.
     */
    public final Map<String, Object> data;

    public boolean sent = false;

    /**
     * Constructor that sets the event code from the sensation type
     *
     * @param type Sensation type of the event
     */
    public SensationBuilder(SensationTypes type) {
        // Only the code is copied from the type, not its attribute list, so put accepts attributes
        // from any enum and none are checked against the type.
        eventCode = type.mSensationCode;
        data = new HashMap<>();
    }

    /**
     * Sets the given field to the current time in seconds
     *
     * @param field Timestamp type
     * @return SensationBuilder
     */
    public final SensationBuilder setTimestamp(SensationAttribute field) {
        // Integer division drops the milliseconds, so 12999 ms is stored as the Long 12; any
        // earlier value under the same key is replaced.
        put(field, System.currentTimeMillis() / 1000L);
        return this;
    }

    /**
     * Set method used to add various types to the data field map
     *
     * @param field Field used to set various data
     * @param value Value to store for the field
     * @return SensationBuilder
     */
    public final SensationBuilder put(final SensationAttribute field, final Object value) {
        // A null field fails here with NullPointerException, while a null value is stored as is,
        // because HashMap allows null values.
        final String k = field.getApiKey();
        data.put(k, value);
        return this;
    }

    /**
     * Get method to retrieve field object data
     *
     * @param field where value is stored
     * @return data
     */
    public final Object get(SensationAttribute field) {
        final String k = field.getApiKey();
        // Returns null both when the key was never set and when null was stored. The local
        // variable shadows the field, which is why the map is read through this.data.
        Object data = this.data.get(k);
        return data;
    }

    /**
     * Keeps the first value written. The containsKey test treats a key mapped to null as present,
     * so such an entry is not replaced.
     */
    final SensationBuilder putIfAbsent(final SensationAttribute field, final Object value) {
        final String k = field.getApiKey();
        if (!data.containsKey(k)) {
            data.put(k, value);
        }
        return this;
    }

    /**
     * Combines the contents of a {@code Map<String, ?>} into the current map.
     * This basically only supports Maps of type {@code Map<String, AnyValue>}.
     * Note: If {@code otherData} contains values that match existing sensation keys, they
     * WILL overwrite the keys.
     *
     * @param otherData {@link Map#putAll} argument
     */
    public final void putAll(Map<String, ?> otherData) {
        // A null map is ignored. Its keys are taken as final API keys, so an entry such as
        // "timestamp" overwrites a value set through any attribute that has that key.
        if (null != otherData) {
            data.putAll(otherData);
        }
    }

    /**
     * Method used to add a value to a List of value types for a given field.
     * If the field does not exist, a new list will be created with the given value and
     * added as a value for the given field.
     * Otherwise, the value will be added as an element of the value associated with the given
     * field.
     *
     * @param field Field used to set various data
     * @param value Single value to be added to a List
     * @return SensationBuilder
     */
    public final SensationBuilder addToList(
            final SensationAttribute field,
            final Object value) {

        // Rejecting null before the lookup means the lists built here never hold null elements.
        if (null == value) {
            throw new IllegalArgumentException("Field value must not be null");
        }
        final String k = field.getApiKey();
        // The cast is unchecked; if the key already holds a non-List value, for example one set
        // through put, a ClassCastException is thrown.
        List<Object> list = (List<Object>) data.get(k);

        // The first call stores the new list in the map, and later calls add to that same instance
        // in place. For example, adding "a" and then "b" under SOURCE_IDS leaves "source_id"
        // mapped to [a, b].
        if (list == null) {
            list = new ArrayList<>();
            data.put(k, list);
        }
        list.add(value);
        return this;
    }

    @Override
    public String toString() {
        // Map entries print in HashMap order, not in insertion order.
        return "SensationBuilder [mEventType=" + eventCode
                + ", mSensationData=" + data + "]";
    }

    /**
     * Each attribute enum below follows the same pattern: every constant stores the wire key
     * passed to its constructor, and getApiKey returns that key for the builder methods to use.
     */
    public enum OPT_IN implements SensationAttribute {

        TIMESTAMP("timestamp"),
        RESULT("opt_in_result")
        ;

        private String mApiKey;

        OPT_IN(String key) {
            this.mApiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.mApiKey;
        }
    }
    public enum APP_OPEN implements SensationAttribute {

        ENTRY_TIMESTAMP("timestamp"),
        DEPARTURE_TIMESTAMP("departure"),
        SOURCE("source"),
        VIDEO_ID("video_id");

        private String mApiKey;

        APP_OPEN(String key) {
            this.mApiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.mApiKey;
        }
    }

    public enum UNRECOVERABLE_ERROR implements SensationAttribute {

        TIMESTAMP("timestamp"),
        ERROR_ID("error_id"),
        SUMMARY("summary"),
        DETAILS("details");

        private String mApiKey;

        UNRECOVERABLE_ERROR(String key) {
            this.mApiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.mApiKey;
        }
    }
    public enum RICH_NOTIFICATION_CLEARED implements SensationAttribute {

        /**
         * The constant names carry a prefix, but the keys are plain, so this enum's timestamp
         * still writes "timestamp".
         */
        ISDK_NOTIFICATION_CLEARED_notification_type("notification_type"),
        ISDK_NOTIFICATION_CLEARED_video_id("video_id"),
        ISDK_NOTIFICATION_CLEARED_timestamp("timestamp");

        private String apiKey;

        RICH_NOTIFICATION_CLEARED(String key) {
            this.apiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.apiKey;
        }
    }

    public enum RICH_NOTIFICATION_SHOWN implements SensationAttribute {

        NOTIFICATION_TYPE("notification_type"),
        VIDEO_ID("video_id"),
        TIMESTAMP("timestamp"),
        /**
         * The constant name and the key differ: NOTIFICATION_REASON writes under "sourceType".
         */
        NOTIFICATION_REASON("sourceType");

        private  String apiKey;

        RICH_NOTIFICATION_SHOWN(String key) {
            this.apiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.apiKey;
        }

        /**
         * Not a SensationAttribute; each constant carries an int in reason. UNDEFINED is -1 and
         * the rest count from 0 to 8 in declaration order, so reason equals ordinal minus one (for
         * example, ASAP has ordinal 7 and reason 6).
         */
        public enum REASON_SHOWN {

            ISDK_NOTIFICATION_REASON_UNDEFINED (-1),
            ISDK_NOTIFICATION_REASON_RANDOM_POLICY (0),
            ISDK_NOTIFICATION_REASON_RANDOM_BOOTSTRAP (1),
            ISDK_NOTIFICATION_REASON_LEARN_COARSE (2),
            ISDK_NOTIFICATION_REASON_LEARN_FINE (3),
            ISDK_NOTIFICATION_REASON_LEARN_SERENDIPITY (4),
            ISDK_NOTIFICATION_REASON_CONTEXT (5),
            ASAP (6),
            RULE_BASED_TIMING (7),
            ISDK_REINF_LEARN_TIMING(8);

            /**
             * The initializer's -1 is always overwritten by the constructor.
             */
            public int reason = -1;

            REASON_SHOWN(int reason){
                this.reason = reason;
            }
        }
    }

    public enum DOWNLOAD_CHUNK implements SensationAttribute {

        DOWNLOAD_ID("download_id"),
        BEGIN_REQUEST("begin_request"),
        TIMESTAMP("timestamp"),
        BEGIN_RESPONSE("begin_response"),
        COMPLETE_RESPONSE("complete_response"),
        RATE("rate"),
        DURATION("duration"),
        LATENCY("latency"),
        CHUNK_SIZE("chunk_size"),
        RESULT("result"),
        TECHNOLGY("technology"),
        CELL_ID("cell_id"),
        SIGNAL_STRENGTH("signal_strength"),
        BER("ber");

        private String mApiKey;

        DOWNLOAD_CHUNK(String key) {
            this.mApiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.mApiKey;
        }
    }

    /**
     * Package-private, so code outside this package cannot name these constants and can set these
     * keys only as raw strings through putAll.
     */
    enum EXTERNAL_EVENT_EVENT implements SensationAttribute {
        TIMESTAMP("timestamp"),
        USER_ID("externalUserId"),
        EVENT("payload");

        private final String mApikey;
        EXTERNAL_EVENT_EVENT(final String key) {
            this.mApikey = key;
        }

        @Override
        public final String getApiKey() {
            return mApikey;
        }
    }

    enum CONTEXT_SAMPLE_EVENT implements SensationAttribute {
        TIMESTAMP("timestamp"),
        SOURCE("source");

        private String mApiKey;
        CONTEXT_SAMPLE_EVENT(String key) {
            this.mApiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.mApiKey;
        }

        /**
         * Plain int codes 1 and 2; this enum does not implement SensationAttribute, so it cannot
         * be passed to put as a key.
         */
        enum SOURCE_TYPE {
            SAMPLE(1),
            UNLOCK(2);

            int sourceType = -1;

            SOURCE_TYPE(int sourceType) {
                this.sourceType = sourceType;
            }
        }
    }

    public enum AD_PLAY implements SensationAttribute {

        TIMESTAMP("timestamp"),
        END("end"),
        AD_COMPLETION_CODE("ad_completion_code"),
        AD_AMOUNT_WATCHED("ad_amount_watched"),
        AD_ACTION("ad_action"),
        AD_NETWORK("ad_network"),
        REASON("reason"),
        REASON_DETAIL("reason_detail"),
        AD_ACTION_START_TIME("ad_action_start_time"),
        AD_ACTION_END_TIME("ad_action_complete_time"),
        AD_ACTION_TARGET_NAME("ad_action_target_name");

        private String apiKey;
        AD_PLAY(String key) {
            this.apiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.apiKey;
        }
    }

    public enum VIDEO_DOWNLOAD implements SensationAttribute {

        VIDEO_ID("video_id"),
        TIMESTAMP("timestamp"),
        TS_DOWNLOAD_COMPLETE("ts_download_complete"),
        FILESIZE("filesize"),
        RESULT("result"),
        STORAGE_AVAILABLE("storage_available"),
        STORAGE_TOTAL("storage_total"),
        DURATION("duration"),
        DURATION_UPDATE("duration_update"),
        RESOLUTION("resolution"),
        BITRATE("bitrate"),
        /**
         * The key "tz" differs from the constant name.
         */
        GMT_OFFSET("tz"),
        SOURCE_IDS("source_id"),
        DB_SIZE("db_size");

        private String apiKey;

        VIDEO_DOWNLOAD(String key) {
            this.apiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.apiKey;
        }

        /**
         * Carries no explicit codes, only names and ordinals.
         */
        public enum DOWNLOAD_RESULT {
            ISDK_DOWNLOAD_RESULT_UNKNOWN,
            ISDK_DOWNLOAD_RESULT_COMPLETE,
            ISDK_DOWNLOAD_RESULT_FAILED,
            ISDK_DOWNLOAD_RESULT_INSUFFICIENT_STORAGE,
            ISDK_DOWNLOAD_RESULT_INVALID_METADATA
        }
    }
    public enum VIDEO_PLAY implements SensationAttribute {

        VIDEO_ID("video_id"),
        PLAYBACK("playback"),
        PRE_ROLL_BEGIN("preroll_begin"),
        PRE_ROLL_END("preroll_end"),
        AD_COMPLETION_CODE("ad_completion_code"),
        AD_AMOUNT_WATCHED("ad_amount_watched"),
        VIDEO_PLAYBACK_TIMESTAMP("timestamp"),
        WATCH_CUE("watch_cue"),
        WATCH_DATA("watch_data"),
        WATCH_START("watch_start"),
        WATCH_END("watch_end"),
        WATCH_ACTION("watch_action"),
        VIDEO_DURATION("video_duration"),
        SOURCE("source");

        /**
         * Public and non-final, so assigning to it changes the key that getApiKey returns for
         * every later put with that constant.
         */
        public String apiKey;
        VIDEO_PLAY(String key) {
            this.apiKey = key;
        }

        @Override
        public final String getApiKey() {
            return this.apiKey;
        }
    }

    /**
     * Codes are not in ascending order (1206 comes before 1204). The builder constructor reads
     * only mSensationCode.
     */
    public enum SensationTypes {
        ISDK_VIDEO_PLAY_EVENT(
                39, VIDEO_PLAY.values()),
        ISDK_VIDEO_DOWNLOAD_EVENT(
                40, VIDEO_DOWNLOAD.values()),
        DOWNLOAD_CHUNK_EVENT(
                41, DOWNLOAD_CHUNK.values()),
        ISDK_VIDEO_ADPLAY_EVENT(
                50, AD_PLAY.values()),
        CONTEXT_SAMPLE(
                60, CONTEXT_SAMPLE_EVENT.values()),
        EXTERNAL_EVENT(
                70, EXTERNAL_EVENT_EVENT.values()),
        ISDK_NOTIFICATION_CLEARED_EVENT(
                1206, RICH_NOTIFICATION_CLEARED.values()),
        ISDK_RICH_NOTIFICATION_SHOWN_EVENT(
                1204, RICH_NOTIFICATION_SHOWN.values()),
        UNRECOVERABLE_ERROR_EVENT(
                2000, UNRECOVERABLE_ERROR.values()),
        APP_OPEN_EVENT(
                1220, APP_OPEN.values()),
        OPT_IN_EVENT(
                1234, OPT_IN.values())
        ;
        public final int mSensationCode;
        private final SensationAttribute[] mAttributes;

        SensationTypes(int sensationCode,
                       SensationAttribute[] attribute) {
            mSensationCode = sensationCode;
            mAttributes = attribute;
        }
    }

    /**
     * The single method every attribute enum implements; the builder's put, get, putIfAbsent and
     * addToList depend only on it.
     */
    public interface SensationAttribute {
        String getApiKey();
    }
}
