/*
 * Maps a locally stored video between several forms: rows of the video table joined with
 * thumbnails and recommendations, ContentValues for writes, an encoded map for parceling, and the
 * UnifiedVideoDescriptor getters used elsewhere. Reads go through queryVideos, which builds SQL
 * from buildSelectQuery and turns each cursor row into an entity through readFromCursor. The
 * VideoEntityColumn indexes must stay in step with that select list. Writes go through
 * toContentValues, which clearCache uses to update the row keyed by videoId. Both readFromCursor
 * and toContentValues end in isValid, which reports inconsistent download state to the analytics
 * service, while copyFrom merges fresh descriptor metadata into an existing entity and may reset
 * its prefetch status.
 */
package com.sytatec.au.foundation.videomanagement;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.sytatec.au.foundation.database.DBColumn;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.database.EnumeratedColumnCursor;
import com.sytatec.au.foundation.encodable.EncodableParcelable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** A video as stored in the local database */
public class VideoEntity implements UnifiedVideoDescriptor {

    /**
     * Starts as an empty list so getBroadcastRules returns non-null until a descriptor, encoded
     * map or cursor replaces it; readFromCursor keeps this default when the broadcast_rules column
     * is null.
     */
    public List<String>                  broadcastRules           = new LinkedList<String>();

    /**
     * Defaults to one play and is overwritten from the "likes" column on a cursor read and from
     * the descriptor in copyFrom.
     */
    public int maxPlayCount = 1;
    
    public String  notificationTitle;
    /**
     * Rebuilt in mm:ss form whenever setDurationSeconds runs, e.g. 90 seconds gives "01:30".
     */
    private String  durationText;
    /**
     * String form of a URI whose scheme-specific part getLocalFile turns into a path; null means
     * no local copy, which isValid requires for DELETED videos and rejects for DOWNLOADED ones.
     */
    private String  localUri;
    /**
     * Raw JSON text kept for writing back to the "channel" column; parseFeatures turns it into the
     * features map.
     */
    private String  mapFeatures;
    /**
     * Written to its column on every save and updated on its own by setDownloadedWithPolicy; stays
     * "unknown" until a reader or that setter replaces it.
     */
    private String  downloadedWithPolicy    = "unknown";
    public String  description;
    public String  mediaUrl;
    public String  videoId;
    public String  author;
    public String  title;
    public String  endcardPrompt;      /**< purchase_text */
    public String  endcardActionUrl;   /**< purchase_target_url */

    /**
     * isValid treats a negative value on a DOWNLOADED video as an unset download id.
     */
    private long    downloadId;
    private long    timeLastNotified;
    private long    timeDownloaded;
    private long    timeLastWatched;

    /**
     * how much of the video has been watched
     */
    private int     percentageWatched;

    /**
     * Number of times the video has been played
     */
    private int     presentationCount;
    /**
     * Stays -1 until a duration is read or set; getTimestamp multiplies it by 1000.
     */
    private int     durationSeconds         = -1;
    private int     lastWatchedPosition;
    /**
     * Null until parseFeatures succeeds; getFeatures returns an empty map in that case.
     */
    private Map<String, Double> features;
    /**
     * scoreBolognese is what getRating returns, while scoreAlfredo only travels through the
     * encoded map and cursor reads.
     */
    private double  scoreAlfredo            = 0;
    private double  scoreBolognese          = 0;
    public long                          expiryEpoch;
    
    public long                          createdEpoch;
    public boolean                       showEndcard;
    private boolean                      locked;
    private int                          nbFailedFetch;

    /**
     * Null for entities built with the no-argument constructor until loadFrom or a cursor read
     * fills it; getThumbnail2 sorts this list in place.
     */
    public List<Thumbnail>               thumbnails;
    /**
     * Null until parsed from the user action links; getDeepLinks substitutes an empty map in that
     * case.
     */
    public Map<String, DeepLinkAction>   deepLinkActions;

    public boolean                       asapCellular;
    public String                        segmentationMatchMode;
    /**
     * Written to the database together with segmentationMatchMode, and only when non-null.
     */
    public Map<String, Set<String>>      segmentationTargetRules;
    /**
     * Set from has_been_seen == 1 on read; while false, copyFrom resets the prefetch status when
     * the delivery window changes.
     */
    private boolean                      hasBeenSeen             = false;
    public boolean                       sponsorType;

    /**
     * isValid rejects UNINITIALIZED, so this default must be replaced before a save or read, or an
     * error report is sent.
     */
    public PREFETCH_STATUS               prefetchStatus          = PREFETCH_STATUS.UNINITIALIZED;
    /**
     * Persisted as a ", "-joined string, e.g. [3, 7] as "3, 7", and split back on the same
     * separator when read.
     */
    public List<Integer>                 sourceIds;

    public long                          published;

    /**
     * A positive value makes isEmbargoedAt hold up to and including this epoch; zero or less means
     * no embargo.
     */
    public long                          embargoEpoch;

    /**
     * hasAsapDeadline treats only positive values as a deadline.
     */
    public long                          asapDeadline;

    /**
     * Constructor for deserialization
     */
    public VideoEntity()
    {
        // Leaves thumbnails null; loadFrom or a cursor read must fill the entity before it is
        // used.
        super();
    }
    /**
     * Convenience constructor for creation in tests
     * @param id
     */
    public VideoEntity(String id)
    {
        super();
        videoId = id;

        // An empty list lets thumbnail lookups run before any data has been read.
        thumbnails = new ArrayList<Thumbnail>();
    }

    /**
     * Pads minutes and seconds to two digits without rolling minutes into hours: 125 gives
     * "02:05", 3725 gives "62:05".
     */
    public static String formatDuration(long durationSeconds)
    {
        int minutes = (int) (durationSeconds / 60);
        String minuteString = (minutes < 10 ? "0" : "") + minutes;
        int seconds = (int) (durationSeconds % 60);
        String secondString = (seconds < 10 ? "0" : "") + seconds;
        return minuteString + ":" + secondString;
    }

    public static Bundle toBundle(UnifiedVideoDescriptor video)
    {
        // Wraps the descriptor in an EncodableParcelable under the "video" key, which is the key
        // fromBundle reads back.
        Bundle bundle = new Bundle();
        bundle.putParcelable("video", new EncodableParcelable<UnifiedVideoDescriptor>(video));
        return bundle;
    }

    public static UnifiedVideoDescriptor fromBundle(Bundle bundle)
    {
        // Returns null when the bundle is null or has no "video" entry; any other type stored
        // under that key fails the cast.
        if (bundle != null) {
            @SuppressWarnings("unchecked")
            EncodableParcelable<UnifiedVideoDescriptor> encodableParcelable = (EncodableParcelable<UnifiedVideoDescriptor>) bundle
                    .get("video");
            if (encodableParcelable != null) return (UnifiedVideoDescriptor) encodableParcelable.mData;
        }
        return null;
    }

    public static int getPlaybackSource(Intent intent)
    {
        // Falls back to source 1 when the intent carries no EXTRA_PLAYBACK_SOURCE extra.
        return intent.getIntExtra("EXTRA_PLAYBACK_SOURCE", 1);
    }

    public static void setPlaybackSource(Intent intent, int playbackSource)
    {
        intent.putExtra("EXTRA_PLAYBACK_SOURCE", playbackSource);
    }

    /**
     * Tool method to copy from Map<String,List<String>> to Map<String,Set<String>>
     * @param src
     * @return
     */
    public static Map<String, Set<String>> copyToSets(Map<String, List<String>> src)
    {
        // A null map gives null rather than an empty map.
        if(src == null) return null;
        Map<String, Set<String>> dst = new HashMap<String, Set<String>>();
        for(Map.Entry<String, List<String>> e : src.entrySet())
        {
            // Each list becomes a set, so duplicate values collapse: {"k": ["a","a","b"]} gives
            // {"k": {"a","b"}}.
            dst.put(e.getKey(), new HashSet<String>(e.getValue()));
        }
        return dst;
    }
    
    @Override
    public final String getNotificationTitle()
    {
        return notificationTitle;
    }

    public VideoEntity(String id, Cursor cursor)
    {
        // The cursor must already sit on a row; readFromCursor then overwrites videoId with that
        // row's video_id.
        this(id);
        readFromCursor(cursor);
    }

    @Override
    public final Thumbnail getThumbnail2()
    {
        // First thumbnail of at least 300 after sorting by size, else the last one
        Thumbnail result = null;
        List<Thumbnail> temp = thumbnails;
        if (temp != null) {
            // Sorting reorders the thumbnails field itself, since temp is the same list; result
            // stays null when the list is null or empty, and only width is compared with 300.
            Collections.sort(temp, new Thumbnail.ThumbnailSizeComparator());
            for (Thumbnail x : temp) {
                result = x;
                if (x.width >= 300) {
                    break;
                }
            }
        }
        return result;
    }

    @Override
    public final boolean isLocked()
    {
        return locked;
    }

    @Override
    public final List<String> getBroadcastRules()
    {
        return broadcastRules;
    }

    private static Thumbnail readThumbnail(EnumeratedColumnCursor enumCursor)
    {
        String url = enumCursor.readString(VideoEntityColumn.THUMBNAIL_URL);
        int width = enumCursor.readInt(VideoEntityColumn.THUMBNAIL_WIDTH);
        int height = enumCursor.readInt(VideoEntityColumn.THUMBNAIL_HEIGHT);
        return new Thumbnail(url, height, width);
    }

    /**
     * Collects the thumbnail rows of the given video, then restores the cursor position
     */
    private static List<Thumbnail> readThumbnails(EnumeratedColumnCursor enumCursor, int position, String id)
    {
        List<Thumbnail> result = new ArrayList<Thumbnail>();
        // The first row is checked on its own because the moveToNext loop starts after it; every
        // row of the result is scanned, so all of a video's thumbnail rows are found wherever they
        // sit in the join.
        enumCursor.moveToFirst();
        if (id.equals(enumCursor.readString(VideoEntityColumn.VIDEO_ID))) {
            result.add(readThumbnail(enumCursor));
        }
        while (enumCursor.moveToNext()) {
            if (id.equals(enumCursor.readString(VideoEntityColumn.VIDEO_ID))) {
                result.add(readThumbnail(enumCursor));
            }
        }
        // Restoring the position matters: readFromCursor keeps reading columns of the current row
        // after this call, and queryVideos continues its moveToNext loop from here.
        enumCursor.moveToPosition(position);
        return result;
    }

    /**
     * Writes the fields of this video to its database row
     */
    @Override
    public final void clearCache()
    {
        // Passing null makes toContentValues allocate the values, and that call also runs isValid.
        ContentValues values = toContentValues((ContentValues) null);

        // This is an update, not an insert, so a video that has no row yet is not stored by this
        // method.
        String whereClause = VideoEntityColumn.VIDEO_ID.getColumnName() + "=?";
        String[] whereArgs = new String[] { videoId };
        DataService dataService = ServiceBroker.getInstance().getService(DataService.class);

        // The transaction is marked successful only when update returns without throwing.
        DataService.beginTransactionCompat(dataService.database);
        try {
            dataService.database.update("video", values, whereClause, whereArgs);
            dataService.database.setTransactionSuccessful();
        }
        catch (Exception e) {
            dataService.logError("Failed to save video in DB", e);
        }
        finally {
            dataService.database.endTransaction();
        }
    }

    public static int countSeenVideos()
    {
        Cursor videos = null;
        int count = 0;

        try {
            // Counts rows flagged as seen with no _deleted condition, so rows marked deleted are
            // counted too.
            String query = "select count(video_id) from video where has_been_seen=1;";
            videos = ServiceBroker.getInstance().getService(DataService.class).rawQuery(query);

            // The count stays 0 when the query yields no cursor or no row.
            if (videos != null && videos.moveToFirst()) {
                count = videos.getInt(0);
            }
        }
        finally {
            if (videos != null) {
                videos.close();
            }
        }

        return count;
    }

    private static String qualifiedColumn(DBColumn column)
    {
        // Prefixes the v alias that queryVideos gives to the video subquery.
        return "v." + column.getColumnName();
    }

    public static List<VideoEntity> getSeenVideos()
    {
        // The 300-row cap applies to non-deleted videos before the seen filter, so only seen
        // videos among the first 300 such rows are returned.
        List<VideoEntity> videos = queryVideos(0, 300, "where v.has_been_seen=1 ");
        return videos;
    }

    /**
     * Loads the non-deleted video records into a list
     * @return
     * returns a list of videos
     */
    public static synchronized List<VideoEntity> loadVideos(int prefetchStatus, List<String> videoIds)
    {
        // Integer.MAX_VALUE as limit means no row cap; a non-null id list restricts the result to
        // those video ids. Being static synchronized, calls run one at a time on the class.
        List<VideoEntity> videos = queryVideos(prefetchStatus, Integer.MAX_VALUE, "where v._deleted is 0 " + buildVideoIdFilter(videoIds));
        return videos;
    }

    public static List<VideoEntity> queryVideos(int offset, int limit, String extraFilter)
    {
        List<VideoEntity> videos = new ArrayList<VideoEntity>();
        String prefix = buildSelectQuery();

        StringBuilder query = new StringBuilder();
        query.append(prefix);
        // Limit and offset apply inside the subquery to video rows, before the left joins with
        // thumbnail, recommendation and recommendation_feedback multiply them; for example offset
        // 0 and limit 300 take the first 300 non-deleted videos.
        query.append("from (select * from video where _deleted is 0 limit " + limit + " offset " + offset + ") as v ");
        query.append("left outer join thumbnail as t on ");
        query.append("v." + VideoEntityColumn.VIDEO_ID.getColumnName() + " = " + "t." + VideoEntityColumn.VIDEO_ID.getColumnName() + " ");
        query.append("left outer join recommendation as r on ");
        query.append("r.video_id = v.video_id ");
        query.append("left outer join recommendation_feedback as rf on ");
        query.append("rf.recommendation_id = r.recommendation_id ");
        // The filter is appended after the joins, so it can refer to the v, t, r and rf aliases,
        // and it must begin with "where" as the callers' filters do.
        query.append(extraFilter);
        query.append("; ");

        Cursor cursor = null;
        try {
            cursor = ServiceBroker.getInstance().getService(DataService.class).rawQuery(query.toString());
            // Each joined row yields one entity; VIDEO_ID is read by its select-list index, so
            // buildSelectQuery and VideoEntityColumn must agree.
            while (cursor != null && cursor.moveToNext()) {

                String videoId = cursor.getString(VideoEntityColumn.VIDEO_ID.getQueryColumnNumber());

                VideoEntity video = new VideoEntity(videoId);

                video.readFromCursor(cursor);

                videos.add(video);
            }

            if (LogIncoming.enabled) {
                LogIncoming.logDebug(logTag, "videos found " + videos);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return videos;
    }

    private static String buildVideoIdFilter(List<String> videoIds)
    {
        // A null list means no id restriction and adds nothing to the WHERE clause.
        if (videoIds == null) {
            return "";
        }

        StringBuilder videoIdFilter = new StringBuilder();
        videoIdFilter.append(" and (");

        // i is incremented inside the separator test, so " or" goes between ids but not after the
        // last: ["a", "b'c"] gives " and ( v.video_id is 'a' or v.video_id is 'b''c') ".
        for (int i = 0; i < videoIds.size();) {
            videoIdFilter.append(" v.video_id is '");
            // escape quotes so an id cannot break out of the SQL literal
            String id = videoIds.get(i);
            videoIdFilter.append(id == null ? null : id.replace("'", "''"));
            videoIdFilter.append("'");
            if (++i != videoIds.size()) {
                videoIdFilter.append(" or");
            }
        }
        videoIdFilter.append(") ");

        return videoIdFilter.toString();
    }

    @Override
    public final long getPublished()
    {
        return published;
    }

    @Override
    public final String getEndcardPrompt()
    {
        return endcardPrompt;
    }

    @Override
    public final boolean isShowEndcard()
    {
        return showEndcard;
    }

    @Override
    public final String getEndcardActionUrl()
    {
        return endcardActionUrl;
    }

    @Override
    public final String getTitle()
    {
        return title;
    }

    /**
     * @return how many times the user is entitled to view the video
     */
    @Override
    public final int getMaxPlayCount()
    {
        return maxPlayCount;
    }

    @Override
    public final boolean isSponsorType()
    {
        return sponsorType;
    }

    @Override
    public final String getVideoId()
    {
        return videoId;
    }

    @Override
    public final String getMediaUrl()
    {
        return mediaUrl;
    }

    /**
     * Stores the video duration and builds its mm:ss text
     * @param durationSeconds
     * video duration in seconds
     */
    @Override
    public final void setDurationSeconds(long durationSeconds)
    {
        // The field is narrowed to int while the text is built from the long argument; 90 stores
        // 90 and the text "01:30".
        this.durationSeconds = (int) durationSeconds;
        int minutes = (int) (durationSeconds / 60);
        String minuteString = (minutes < 10 ? "0" : "") + minutes;
        int seconds = (int) (durationSeconds % 60);
        String secondString = (seconds < 10 ? "0" : "") + seconds;
        durationText = minuteString + ":" + secondString;
    }

    /**
     * @return the length of the video in seconds
     */
    @Override
    public final int getDurationSeconds()
    {
        return durationSeconds;
    }

    /**
     * Part of VideoDescriptor, whose name is kept for the host: returns the author name, not a url
     */
    @Override
    public final String getUrl()
    {
        return author;
    }

    @Override
    public final String getDescription()
    {
        return description;
    }

    @Override
    public final String getDisplayName()
    {
        return title;
    }

    /**
     * Loads the thumbnail of this video through the download service
     * @return Bitmap
     * loaded thumbnail
     */
    @Override
    public final Bitmap getThumbnail()
    {
        PushVideoDownloadService videoDownloadService = ServiceBroker.getInstance().getService(PushVideoDownloadService.class);

        // Each call goes to the download service; isValid also calls this to load a thumbnail
        // whose cached file is missing.
        Bitmap result = videoDownloadService.loadThumbnail(this);

        return result;
    }

    private void setPercentageWatched(int percentageWatched)
    {
        // Caps values above 100, e.g. 130 becomes 100; lower values are stored as given.
        if (percentageWatched > 100) {
            this.percentageWatched = 100;
        }
        else {
            this.percentageWatched = percentageWatched;
        }
    }

    @Override
    public final long getTimeLastNotified()
    {
        return timeLastNotified;
    }

    @Override
    public final String getError()
    {
        // Only a FAILED status yields text; every other status, including UNINITIALIZED, reports
        // no error.
        return prefetchStatus == PREFETCH_STATUS.FAILED ? prefetchStatus.mDescription : null;
    }

    @Override
    public final PREFETCH_STATUS getPrefetchStatus()
    {
        return prefetchStatus;
    }

    @Override
    public final int getPercentageWatched()
    {
        return percentageWatched;
    }

    /**
     * @return number of times the instance was presented
     */
    @Override
    public final int getPresentationCount()
    {
        return presentationCount;
    }

    @Override
    public final void setLocalPath(String uriText)
    {
        localUri = uriText;
    }

    @Override
    public final String getLocalPath()
    {
        return localUri;
    }

    /**
     * Part of VideoDescriptor, whose name is kept for the host: returns the local file URI of the
     * downloaded video (as {@link #getLocalPath}), not the video id, or null
     */
    @Override
    public final String getId()
    {
        return localUri;
    }

    @Override
    public final long getEmbargoEpoch()
    {
        return embargoEpoch;
    }

    @Override
    public final long getExpiryTime()
    {
        return expiryEpoch;
    }

    @Override
    public final long getAsapDeadline()
    {
        return asapDeadline;
    }

    @Override
    public final boolean isAsapCellular()
    {
        return asapCellular;
    }

    @Override
    public final boolean hasBeenSeen()
    {
        return hasBeenSeen;
    }

    @Override
    public final long getCreatedEpoch()
    {
        return createdEpoch;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Hashes only videoId, matching equals, so entities with the same id collide in sets and
        // maps whatever their other fields hold.
        result = prime * result + ((videoId == null) ? 0 : videoId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        // Exact class comparison means a subclass instance never equals a plain VideoEntity with
        // the same id.
        if (getClass() != obj.getClass()) return false;
        VideoEntity other = (VideoEntity) obj;
        if (videoId == null) {
            if (other.videoId != null) return false;
        }
        else if (!videoId.equals(other.videoId)) return false;
        return true;
    }

    @Override
    public final void copyFrom(UnifiedVideoDescriptor descriptor)
    {
        // This comparison must run before the assignments below overwrite the three epochs.
        // Example: an unseen video with asapDeadline 100 receives a descriptor with 200, so its
        // status becomes NOT_DOWNLOADED; a seen video keeps its status.
        if (!hasBeenSeen && ((asapDeadline != descriptor.getAsapDeadline())
                || (embargoEpoch != descriptor.getEmbargoEpoch()) || (expiryEpoch != descriptor.getExpiryTime()))) {
            // delivery window changed and the video was not seen yet: download it again
            prefetchStatus = PREFETCH_STATUS.NOT_DOWNLOADED;
        }

        // Only descriptor metadata is taken; videoId, localUri, downloadId, thumbnails, sourceIds,
        // duration, hasBeenSeen and the watch and fetch counters keep their current values.
        author = descriptor.getUrl();
        createdEpoch = descriptor.getCreatedEpoch();

        maxPlayCount = descriptor.getMaxPlayCount();
        description = descriptor.getDescription();

        embargoEpoch = descriptor.getEmbargoEpoch();
        mediaUrl = descriptor.getMediaUrl();
        expiryEpoch = descriptor.getExpiryTime();

        // Goes through setMapFeatures so the feature map is reparsed together with the raw string.
        setMapFeatures(descriptor.getMapFeatures());

        published = descriptor.getPublished();
        title = descriptor.getTitle();
        notificationTitle = descriptor.getNotificationTitle();

        deepLinkActions = descriptor.getDeepLinks();

        asapDeadline = descriptor.getAsapDeadline();
        sponsorType = descriptor.isSponsorType();
        segmentationTargetRules = descriptor.getSegmentationTargetRules();
        broadcastRules = descriptor.getBroadcastRules();
        segmentationMatchMode = descriptor.getSegmentationMatchMode();
        asapCellular = descriptor.isAsapCellular();

        showEndcard = descriptor.isShowEndcard();
        endcardPrompt = descriptor.getEndcardPrompt();
        endcardActionUrl = descriptor.getEndcardActionUrl();
    }

    /**
     * This method populates the object from an encoded map
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void loadFrom(Map<String, Object> dbMap)
    {
        // Reads the keys that toEncodedMap writes; a missing boxed entry makes the unboxing casts
        // throw NullPointerException. Author, map features and source ids are not part of this
        // encoding.
        videoId = (String) dbMap.get(VideoEntityColumn.VIDEO_ID.getColumnName());
        title = (String) dbMap.get(VideoEntityColumn.TITLE.getColumnName());
        maxPlayCount = (Integer) dbMap.get(VideoEntityColumn.USER_MAX_PLAY_COUNT.getColumnName());
        presentationCount = (Integer) dbMap.get(VideoEntityColumn.PRESENTATON_COUNT.getColumnName());
        notificationTitle = (String) dbMap.get(VideoEntityColumn.NOTIFICATION_TITLE.getColumnName());
        localUri = (String) dbMap.get(VideoEntityColumn.LOCAL_URI.getColumnName());
        mediaUrl = (String) dbMap.get(VideoEntityColumn.MEDIA_URL.getColumnName());
        downloadId = EncodingUtils.getLong(dbMap, VideoEntityColumn.DOWNLOAD_ID.getColumnName());
        durationSeconds = (Integer) dbMap.get(VideoEntityColumn.DURATION_SECONDS.getColumnName());
        scoreAlfredo = (Double) dbMap.get(VideoEntityColumn.SCORE_ALFREDO.getColumnName());
        scoreBolognese = (Double) dbMap.get(VideoEntityColumn.SCORE_BOLGONESE.getColumnName());
        createdEpoch = EncodingUtils.getLong(dbMap, VideoEntityColumn.CREATED_EPOCH.getColumnName());
        embargoEpoch = EncodingUtils.getLong(dbMap, VideoEntityColumn.EMBARGO_EPOCH.getColumnName());
        expiryEpoch = EncodingUtils.getLong(dbMap, VideoEntityColumn.EXPIRY_EPOCH.getColumnName());
        asapDeadline = EncodingUtils.getLong(dbMap, VideoEntityColumn.ASAP_DEADLINE.getColumnName());
        asapCellular = (Boolean) dbMap.get(VideoEntityColumn.ASAP_CELLULAR.getColumnName());
        sponsorType = (Boolean) dbMap.get(VideoEntityColumn.SPONSOR_TYPE.getColumnName());
        hasBeenSeen = (Boolean) dbMap.get(VideoEntityColumn.HAS_BEEN_SEEN.getColumnName()); 
        // The status travels as its database integer, the same form toEncodedMap writes.
        prefetchStatus = PREFETCH_STATUS.fromDbValue((Integer) dbMap.get(VideoEntityColumn.PREFETCH_STATUS.getColumnName()));
        timeLastNotified = EncodingUtils.getLong(dbMap, VideoEntityColumn.TIME_LAST_NOTIFIED.getColumnName());
        downloadedWithPolicy = (String) dbMap.get(VideoEntityColumn.DOWNLOADED_WITH_POLICY.getColumnName());
        description = (String) dbMap.get(VideoEntityColumn.DESCRIPTION.getColumnName());
        percentageWatched = (Integer) dbMap.get(VideoEntityColumn.PERCENTAGE_WATCHED.getColumnName());
        published = EncodingUtils.getLong(dbMap, VideoEntityColumn.PUBLISHED.getColumnName());
        timeDownloaded = EncodingUtils.getLong(dbMap, VideoEntityColumn.TIME_DOWNLOADED.getColumnName());
        timeLastWatched = EncodingUtils.getLong(dbMap, VideoEntityColumn.TIME_LAST_WATCHED.getColumnName());
        nbFailedFetch = (Integer) dbMap.get(VideoEntityColumn.NB_FAILED_FETCH.getColumnName());
        lastWatchedPosition = (Integer) dbMap.get(VideoEntityColumn.LAST_WATCHED_POSITION.getColumnName());
        locked = (Boolean) dbMap.get(VideoEntityColumn.IS_LOCKED.getColumnName());
        segmentationMatchMode = (String) dbMap.get(VideoEntityColumn.SEGMENTATION_MATCH_MODE.getColumnName());
        segmentationTargetRules = (Map<String, Set<String>>) dbMap.get(VideoEntityColumn.SEGMENTATION_TARGET_RULES.getColumnName());
        showEndcard = (Boolean) dbMap.get(VideoEntityColumn.SHOW_ENDCARD.getColumnName());
        endcardPrompt = (String) dbMap.get(VideoEntityColumn.ENDCARD_PROMPT.getColumnName());
        endcardActionUrl = (String) dbMap.get(VideoEntityColumn.ENDCARD_ACTION_URL.getColumnName());
        broadcastRules = (List<String>) dbMap.get(VideoEntityColumn.BROADCAST_RULES.getColumnName());

        // The list is rebuilt, not appended to; the "thumbnails" entry must be a list of maps,
        // each filled through Thumbnail.loadFrom.
        thumbnails = new ArrayList<Thumbnail>();
        for (Map<String, Object> thumbDbMap : (List<Map<String, Object>>) dbMap.get("thumbnails")) {
            Thumbnail thumb = new Thumbnail();
            thumb.loadFrom(thumbDbMap);
            thumbnails.add(thumb);
        }

        // Deep links travel as one JSON string under the user_action_links key, the form
        // serializeUserActionLinks produces.
        String userActionLinks = (String) dbMap.get(VideoEntityColumn.USER_ACTION_LINKS.getColumnName());
        parseUserActionLinks(userActionLinks);
    }

    @SuppressWarnings("unchecked")
    private void parseUserActionLinks(String userActionLinks) {
        try {
            // A null string leaves deepLinkActions unchanged; a parse failure prints the stack
            // trace and also leaves it unchanged.
            if (userActionLinks != null) {
                // The raw Map cast bridges the generic type that parseMap returns.
                deepLinkActions = (Map<String, DeepLinkAction>) (Map) EncodingUtils.parseMap(userActionLinks, DeepLinkAction.class);
            }
        } catch (InstantiationException | IllegalAccessException | IOException e) {
            e.printStackTrace();
        } 
    }

    @Override
    public final EncodedMap<String, Object> toEncodedMap()
    {
        EncodedMap<String, Object> json = new EncodedMap<String, Object>();

        json.put(VideoEntityColumn.VIDEO_ID.getColumnName(), videoId);
        json.put(VideoEntityColumn.TITLE.getColumnName(), title);
        json.put(VideoEntityColumn.USER_MAX_PLAY_COUNT.getColumnName(), maxPlayCount);
        json.put(VideoEntityColumn.PRESENTATON_COUNT.getColumnName(), presentationCount);
        json.put(VideoEntityColumn.NOTIFICATION_TITLE.getColumnName(), notificationTitle);
        json.put(VideoEntityColumn.LOCAL_URI.getColumnName(), localUri);
        json.put(VideoEntityColumn.MEDIA_URL.getColumnName(), mediaUrl);
        json.put(VideoEntityColumn.DOWNLOAD_ID.getColumnName(), downloadId);
        json.put(VideoEntityColumn.DURATION_SECONDS.getColumnName(), durationSeconds);
        json.put(VideoEntityColumn.SCORE_ALFREDO.getColumnName(), scoreAlfredo);
        json.put(VideoEntityColumn.SCORE_BOLGONESE.getColumnName(), scoreBolognese);
        json.put(VideoEntityColumn.CREATED_EPOCH.getColumnName(), createdEpoch);
        json.put(VideoEntityColumn.EMBARGO_EPOCH.getColumnName(), embargoEpoch);
        json.put(VideoEntityColumn.EXPIRY_EPOCH.getColumnName(), expiryEpoch);
        json.put(VideoEntityColumn.ASAP_DEADLINE.getColumnName(), asapDeadline);
        json.put(VideoEntityColumn.ASAP_CELLULAR.getColumnName(), asapCellular);
        json.put(VideoEntityColumn.SPONSOR_TYPE.getColumnName(), sponsorType);
        json.put(VideoEntityColumn.HAS_BEEN_SEEN.getColumnName(), hasBeenSeen);
        // Stores the status as its database integer so loadFrom can restore it with fromDbValue.
        json.put(VideoEntityColumn.PREFETCH_STATUS.getColumnName(), prefetchStatus.mDBValue);
        json.put(VideoEntityColumn.TIME_LAST_NOTIFIED.getColumnName(), timeLastNotified);
        json.put(VideoEntityColumn.DOWNLOADED_WITH_POLICY.getColumnName(), downloadedWithPolicy);
        json.put(VideoEntityColumn.DESCRIPTION.getColumnName(), description);
        json.put(VideoEntityColumn.PERCENTAGE_WATCHED.getColumnName(), percentageWatched);
        json.put("thumbnails", thumbnails);
        json.put(VideoEntityColumn.TIME_DOWNLOADED.getColumnName(), timeDownloaded);
        json.put(VideoEntityColumn.TIME_LAST_WATCHED.getColumnName(), timeLastWatched);
        json.put(VideoEntityColumn.PUBLISHED.getColumnName(), published);
        json.put(VideoEntityColumn.NB_FAILED_FETCH.getColumnName(), nbFailedFetch);
        json.put(VideoEntityColumn.LAST_WATCHED_POSITION.getColumnName(), lastWatchedPosition);
        json.put(VideoEntityColumn.IS_LOCKED.getColumnName(), locked);
        json.put(VideoEntityColumn.BROADCAST_RULES.getColumnName(), broadcastRules);
        json.put(VideoEntityColumn.SEGMENTATION_MATCH_MODE.getColumnName(), segmentationMatchMode);
        json.put(VideoEntityColumn.SEGMENTATION_TARGET_RULES.getColumnName(), segmentationTargetRules);
        json.put(VideoEntityColumn.SHOW_ENDCARD.getColumnName(), showEndcard);
        json.put(VideoEntityColumn.ENDCARD_PROMPT.getColumnName(), endcardPrompt);
        json.put(VideoEntityColumn.ENDCARD_ACTION_URL.getColumnName(), endcardActionUrl);
        json.put(VideoEntityColumn.USER_ACTION_LINKS.getColumnName(), serializeUserActionLinks());

        return json;
    }

    private String serializeUserActionLinks() {
        String serialized = null;
        // Returns null when there are no links or encoding fails, so the column receives null in
        // either case.
        if (deepLinkActions != null) {
            EncodedMap<String, DeepLinkAction> encodedActions = new EncodedMap<>(deepLinkActions);

            try {
                serialized = EncodingUtils.toJson(encodedActions);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return serialized;
    }

    /**
     * Checks if the state of the video object is valid. At the moment, it takes care of the following test cases:
     * <ul>
     * <li>In case of a download completed state, checks that the local file also exists and that the download id is set.
     * </ul>
     * @return boolean if the state is valid
     */
    @Override
    public final boolean isValid()
    {
        // The message starts with toString so every report names the video; each failed check
        // appends its own text.
        StringBuilder bld = new StringBuilder(toString());
        boolean result = true;

        switch (prefetchStatus) {
            // A downloaded video needs a local URI, a thumbnail, an existing local file and a
            // non-negative download id.
            case DOWNLOADED:
                if (localUri == null) {
                    result = false;
                    bld.append("Invalid video state: location of downloaded video missing");
                }

                Thumbnail thumbnail = getThumbnail2();
                if (thumbnail == null) {
                    result = false;
                    bld.append("Invalid video state: thumbnail location of downloaded video missing");
                }

                File localFile = getLocalFile();
                if ((localFile == null) || !localFile.exists()) {
                    result = false;
                    bld.append("Invalid video state: downloaded video file does not exist: " + localFile);
                }
                // A missing cached thumbnail file does not make the video invalid; it only
                // triggers getThumbnail, which loads it through the download service.
                String thumbnailPath = Thumbnail.buildCachePath(this, thumbnail);
                if ((thumbnailPath != null)) {
                    File file = new File(thumbnailPath);
                    if (!file.exists()) {
                        this.getThumbnail();
                    }
                }
                if (downloadId < 0) {
                    result = false;
                    bld.append("Invalid video state: download id not set: " + localFile);
                }
                break;

            case DELETED:
                // A deleted video must not keep a local URI; the file check only adds detail to
                // the message, and getLocalFile returns non-null here because localUri is set.
                if (localUri != null) {
                    result = false;
                    bld.append("Local URL set on deleted video: " + localUri);
                    File file = getLocalFile();
                    if (file.exists()) {
                        bld.append("Invalid video state: deleted video exists: " + file);
                    }
                }
                break;
            case UNINITIALIZED:
                result = false;
                bld.append("Prefetch status was not initialized properly");
                break;

            // Other statuses pass without checks.
            default:
                break;
        }

        // Only failures are reported: a warning when logging is on, and an unrecoverable-error
        // report to SensationService in every failing case. Since toContentValues and
        // readFromCursor both call this, each save or read of an inconsistent video reports again.
        if (!result) {
            if (LogIncoming.enabled) {
                LogIncoming.logWarning(logTag, "Invalid video state: " + bld.toString());
            }
            SensationService sensationService = ServiceBroker.getInstance().getService(SensationService.class);
            sensationService.reportUnrecoverableError(2011,
                    "Invalid video state",
                    bld.toString());
        }

        return result;
    }

    @Override
    public String toString()
    {
        // Serves as the prefix of isValid messages; prefetchStatus must be non-null here.
        return "VideoEntity [mVideo_id=" + videoId + ", mTitle=" + title + ", mDurationSeconds=" + durationSeconds + ", mPrefetchStatus="
                + prefetchStatus.mDescription + ", mLocalUri=" + localUri + ", mEmbargoEpoch=" + embargoEpoch + ", mExpiryEpoch=" + expiryEpoch
                + ", mAsapDeadline=" + asapDeadline + ", mCreatedEpoch=" + createdEpoch + ", presentations = " + presentationCount + "/" + maxPlayCount
                + ", segmentation match mode = " + segmentationMatchMode + ", segmentation rules = " + segmentationTargetRules + "]";
    }

    @Override
    public final long getDownloadId()
    {
        return downloadId;
    }

    @Override
    public final void setDownloadId(long downloadId)
    {
        this.downloadId = downloadId;
    }

    public final ContentValues toContentValues(ContentValues values)
    {
        // Callers can pass an existing set to extend or null for a fresh one.
        if (values == null) {
            values = new ContentValues();
        }
        // Status, local URI and download id are always written, even when null, so clearing them
        // in memory clears them in the row.
        values.put(VideoEntityColumn.PREFETCH_STATUS.getColumnName(), prefetchStatus.mDBValue);
        values.put(VideoEntityColumn.LOCAL_URI.getColumnName(), localUri);
        values.put(VideoEntityColumn.DOWNLOAD_ID.getColumnName(), downloadId);

        // Nullable text such as author, description and endcard texts is put only when non-null,
        // so an update leaves the stored column as it was instead of clearing it.
        if (author != null) {
            values.put(VideoEntityColumn.AUTHOR.getColumnName(), author);
        }

        if (mapFeatures != null) {
            values.put(VideoEntityColumn.MAP_FEATURES.getColumnName(), mapFeatures);

        }

        if (description != null) {
            values.put(VideoEntityColumn.DESCRIPTION.getColumnName(), description);
        }

        values.put(VideoEntityColumn.USER_MAX_PLAY_COUNT.getColumnName(), maxPlayCount);

        values.put(VideoEntityColumn.PRESENTATON_COUNT.getColumnName(), presentationCount);

        values.put(VideoEntityColumn.PUBLISHED.getColumnName(), published);
        values.put(VideoEntityColumn.TITLE.getColumnName(), title);

        values.put(VideoEntityColumn.NOTIFICATION_TITLE.getColumnName(), notificationTitle);
        values.put(VideoEntityColumn.MEDIA_URL.getColumnName(), mediaUrl);

        values.put(VideoEntityColumn.NB_FAILED_FETCH.getColumnName(), nbFailedFetch);
        values.put(VideoEntityColumn.LAST_WATCHED_POSITION.getColumnName(), lastWatchedPosition);
        values.put(VideoEntityColumn.IS_LOCKED.getColumnName(), locked);

        // The same author value also goes to the author_name column, which is written but never
        // selected.
        if (author != null) {
            values.put(VideoEntityColumn.AUTHOR_NAME.getColumnName(), author);
        }

        if (endcardPrompt != null) {
            values.put(VideoEntityColumn.ENDCARD_PROMPT.getColumnName(), endcardPrompt);
        }
        if (endcardActionUrl != null) {
            values.put(VideoEntityColumn.ENDCARD_ACTION_URL.getColumnName(), endcardActionUrl);
        }
        values.put(VideoEntityColumn.SHOW_ENDCARD.getColumnName(), showEndcard);

        if (mapFeatures != null) {
            values.put(VideoEntityColumn.MAP_FEATURES.getColumnName(), mapFeatures);
            LogIncoming.logVerbose(logTag, mapFeatures);
        }

        values.put(VideoEntityColumn.DOWNLOADED_WITH_POLICY.getColumnName(), downloadedWithPolicy);

        values.put(VideoEntityColumn.EMBARGO_EPOCH.getColumnName(), embargoEpoch);
        values.put(VideoEntityColumn.EXPIRY_EPOCH.getColumnName(), expiryEpoch);
        values.put(VideoEntityColumn.ASAP_DEADLINE.getColumnName(), asapDeadline);
        values.put(VideoEntityColumn.ASAP_CELLULAR.getColumnName(), asapCellular);
        values.put(VideoEntityColumn.SPONSOR_TYPE.getColumnName(), sponsorType);
        values.put(VideoEntityColumn.CREATED_EPOCH.getColumnName(), createdEpoch);

        // Source ids are joined with ", ", the separator readFromCursor splits on: [3, 7] becomes
        // "3, 7".
        if (getSourceIds() != null) {
            String sourceIdsStr = TextUtils.join(", ", getSourceIds());
            values.put(VideoEntityColumn.SOURCE_IDS.getColumnName(), sourceIdsStr);
        }

        values.put(VideoEntityColumn.DURATION_SECONDS.getColumnName(), durationSeconds);
        // The match mode is written only alongside the rules; a JSON failure drops the rules
        // column but keeps the rest of the values.
        if (segmentationTargetRules != null) {
            values.put(VideoEntityColumn.SEGMENTATION_MATCH_MODE.getColumnName(), segmentationMatchMode);
            try {
                values.put(VideoEntityColumn.SEGMENTATION_TARGET_RULES.getColumnName(), EncodingUtils.toJson(segmentationTargetRules));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (broadcastRules != null) {
            try {
                values.put(VideoEntityColumn.BROADCAST_RULES.getColumnName(), EncodingUtils.toJson(broadcastRules));
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        values.put(VideoEntityColumn.USER_ACTION_LINKS.getColumnName(), serializeUserActionLinks());

        // The result is ignored: isValid only reports and never stops the values from being
        // returned.
        isValid();

        return values;
    }

    public static String buildSelectQuery()
    {
        // The order of this list defines the VideoEntityColumn indexes: video_id is 0, v.channel
        // is 32, t.url is 58 and broadcast_rules is 61. Adding or moving an entry shifts every
        // later index, so the enum numbers must change with it. The trailing space separates the
        // list from the from clause that queryVideos appends.
        String prefix = "select v.video_id, v.author, v.title, v.description, v.plays, v.likes, v.tags, v.user_action_links, "
                + "v.stemstotags, v.dislikes, v.published, v.url_stream, v.score, v.score_bolognese, v.has_been_seen, "
                + "v.prefetch_status, v.percentage_watched,r.source_name,r.author_pic,r.recommendation_id,r.message,"
                + "r.author_name,r.published, r.author_alias,r.author,rf.author,rf.published,rf.comment, rf.author_pic, "
                + "v.duration, v.has_shared, v.rate,v.channel, r.channel, v.stem_scores,v.queue_forced, v.time_last_seen, "
                + "v.weight,v.downloaded_with_policy, " +

                qualifiedColumn(VideoEntityColumn.ENDCARD_PROMPT) + ", " + qualifiedColumn(VideoEntityColumn.ENDCARD_ACTION_URL) + ", " +
                qualifiedColumn(VideoEntityColumn.SHOW_ENDCARD) + ", " +

                qualifiedColumn(VideoEntityColumn.EMBARGO_EPOCH) + ", " + qualifiedColumn(VideoEntityColumn.EXPIRY_EPOCH) + ", " +
                qualifiedColumn(VideoEntityColumn.CREATED_EPOCH) + ", " + qualifiedColumn(VideoEntityColumn.SOURCE_IDS) + ", " +

                qualifiedColumn(VideoEntityColumn.LOCAL_URI) + ", " +
                qualifiedColumn(VideoEntityColumn.DOWNLOAD_ID) + ", " +
                qualifiedColumn(VideoEntityColumn.TIME_DOWNLOADED) + ", " +
                qualifiedColumn(VideoEntityColumn.TIME_LAST_WATCHED) + ", " +

                qualifiedColumn(VideoEntityColumn.ASAP_DEADLINE) + ", " + qualifiedColumn(VideoEntityColumn.SPONSOR_TYPE) + ", " +
                qualifiedColumn(VideoEntityColumn.SEGMENTATION_MATCH_MODE) + ", " + qualifiedColumn(VideoEntityColumn.SEGMENTATION_TARGET_RULES) + ", " +
                qualifiedColumn(VideoEntityColumn.NB_FAILED_FETCH) + ", " + qualifiedColumn(VideoEntityColumn.ASAP_CELLULAR) + ", " +
                qualifiedColumn(VideoEntityColumn.LAST_WATCHED_POSITION) + ", " + qualifiedColumn(VideoEntityColumn.IS_LOCKED) + ", " +

                "t.url, t.width, t.height, " +

                qualifiedColumn(VideoEntityColumn.BROADCAST_RULES) + " ";

        return prefix;
    }

    @SuppressWarnings("unchecked")
    private void readFromCursor(Cursor cursor)
    {
        try {
            EnumeratedColumnCursor enumCursor = new EnumeratedColumnCursor(cursor);
            videoId = enumCursor.readString(VideoEntityColumn.VIDEO_ID);
            author = enumCursor.readString(VideoEntityColumn.AUTHOR);
            title = enumCursor.readString(VideoEntityColumn.TITLE);
            notificationTitle = enumCursor.readString(VideoEntityColumn.NOTIFICATION_TITLE);
            prefetchStatus = PREFETCH_STATUS.fromDbValue(enumCursor.readInt(VideoEntityColumn.PREFETCH_STATUS));
            // Seen only when the column is exactly 1; showEndcard below accepts any positive
            // value, while sponsorType again needs exactly 1.
            hasBeenSeen = (enumCursor.readInt(VideoEntityColumn.HAS_BEEN_SEEN) == 1);
            description = enumCursor.readString(VideoEntityColumn.DESCRIPTION);
            mediaUrl = enumCursor.readString(VideoEntityColumn.MEDIA_URL);
            scoreAlfredo = enumCursor.readDouble(VideoEntityColumn.SCORE_ALFREDO);
            scoreBolognese = enumCursor.readDouble(VideoEntityColumn.SCORE_BOLGONESE);
            maxPlayCount = enumCursor.readInt(VideoEntityColumn.USER_MAX_PLAY_COUNT);
            presentationCount = enumCursor.readInt(VideoEntityColumn.PRESENTATON_COUNT);
            timeDownloaded = enumCursor.readLong(VideoEntityColumn.TIME_DOWNLOADED);
            timeLastWatched = enumCursor.readLong(VideoEntityColumn.TIME_LAST_WATCHED);
            timeLastNotified = enumCursor.readLong(VideoEntityColumn.TIME_LAST_NOTIFIED);

            published = enumCursor.readLong(VideoEntityColumn.PUBLISHED);

            // Going through the setter caps the stored percentage at 100.
            setPercentageWatched(enumCursor.readInt(VideoEntityColumn.PERCENTAGE_WATCHED));
            // setDurationSeconds stores the duration in seconds together with its mm:ss text.
            setDurationSeconds(enumCursor.readInt(VideoEntityColumn.DURATION_SECONDS));
            downloadedWithPolicy = enumCursor.readString(VideoEntityColumn.DOWNLOADED_WITH_POLICY);
            lastWatchedPosition = enumCursor.readInt(VideoEntityColumn.LAST_WATCHED_POSITION);
            locked = enumCursor.readBoolean(VideoEntityColumn.IS_LOCKED);

            endcardPrompt = enumCursor.readString(VideoEntityColumn.ENDCARD_PROMPT);
            endcardActionUrl = enumCursor.readString(VideoEntityColumn.ENDCARD_ACTION_URL);
            showEndcard = enumCursor.readInt(VideoEntityColumn.SHOW_ENDCARD) > 0;

            embargoEpoch = enumCursor.readLong(VideoEntityColumn.EMBARGO_EPOCH);
            expiryEpoch = enumCursor.readLong(VideoEntityColumn.EXPIRY_EPOCH);

            asapDeadline = enumCursor.readLong(VideoEntityColumn.ASAP_DEADLINE);
            asapCellular = enumCursor.readBoolean(VideoEntityColumn.ASAP_CELLULAR);
            sponsorType = enumCursor.readInt(VideoEntityColumn.SPONSOR_TYPE) == 1;

            createdEpoch = enumCursor.readLong(VideoEntityColumn.CREATED_EPOCH);

            // A null column leaves features null, so getFeatures then returns an empty map.
            parseFeatures(enumCursor.readString(VideoEntityColumn.MAP_FEATURES));

            {
                List<Integer> sourceIds = new ArrayList<Integer>();

                String sourceIdsStr = enumCursor.readString(VideoEntityColumn.SOURCE_IDS);

                // A null column leaves sourceIds null; otherwise "3, 7" becomes [3, 7]. A
                // non-numeric part throws NumberFormatException, which the IllegalStateException
                // handler below does not catch.
                if (sourceIdsStr != null) {
                    for (String intStr : sourceIdsStr.split(", ")) {
                        sourceIds.add(Integer.valueOf(intStr));
                    }
                    this.sourceIds = sourceIds;
                }
            }
            localUri = enumCursor.readString(VideoEntityColumn.LOCAL_URI);
            downloadId = enumCursor.readLong(VideoEntityColumn.DOWNLOAD_ID);
            // readThumbnails walks the whole cursor and returns it to this row, so the reads after
            // this line still see the current video's columns.
            thumbnails = readThumbnails(enumCursor, cursor.getPosition(), videoId);
            timeLastNotified = enumCursor.readLong(VideoEntityColumn.TIME_LAST_NOTIFIED);

            nbFailedFetch = enumCursor.readInt(VideoEntityColumn.NB_FAILED_FETCH);

            segmentationMatchMode = enumCursor.readString(VideoEntityColumn.SEGMENTATION_MATCH_MODE);
            String segmentationTargetRulesStr = enumCursor.readString(VideoEntityColumn.SEGMENTATION_TARGET_RULES);
            if (segmentationTargetRulesStr != null) {
                try {
                    // The stored JSON holds a list per key, which copyToSets turns into sets; a
                    // parse failure leaves the rules as they were.
                    this.segmentationTargetRules = copyToSets((Map<String, List<String>>) (Map) EncodingUtils.parseMap(segmentationTargetRulesStr, null));
                }
                catch (IOException | InstantiationException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }

            String broadcastRulesStr = enumCursor.readString(VideoEntityColumn.BROADCAST_RULES);
            if (broadcastRulesStr != null) {
                try {
                    // Replaces the default empty list only when the column holds text that parses.
                    this.broadcastRules = (List<String>) EncodingUtils.parseList(broadcastRulesStr);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            String userActionLinks = enumCursor.readString(VideoEntityColumn.USER_ACTION_LINKS);
            parseUserActionLinks(userActionLinks);

            isValid();
        }
        catch (IllegalStateException e) {
            // the cursor could not be read: reset the database
            ServiceBroker.getInstance().getService(DataService.class).resetDatabase();
            return;
        }
    }

    @Override
    public final List<Integer> getSourceIds()
    {
        if (sourceIds != null) {
            // Callers get a read-only view, so only a cursor read can replace the list.
            return Collections.unmodifiableList(sourceIds);
        }
        else {
            return null;
        }
    }

    public final String getDownloadedWithPolicy()
    {
        return downloadedWithPolicy;
    }

    @Override
    public final void setDownloadedWithPolicy(String downloadedWithPolicy)
    {
        // The field is set first; then only the downloaded_with_policy column of this video's row
        // is updated at once. Without a DataService the change stays in memory and an error is
        // logged.
        this.downloadedWithPolicy = downloadedWithPolicy;
        DataService dataService = ServiceBroker.getInstance().getService(DataService.class);

        if (dataService != null) {
            String id = videoId;
            ContentValues values = new ContentValues();

            values.put(VideoEntityColumn.DOWNLOADED_WITH_POLICY.getColumnName(), downloadedWithPolicy);

            dataService.updateVideo(id, values);
        }
        else {
            LogIncoming.logError(logTag, "Failed to get data service instance");
        }
    }

    @Override
    public final File getLocalFile()
    {
        // For "file:/sdcard/a.mp4" the path is "/sdcard/a.mp4"; a plain path without a scheme is
        // used whole.
        return (localUri == null) ? null : new File(Uri.parse(localUri).getSchemeSpecificPart());
    }

    public final void setMapFeatures(String mapFeatures)
    {
        this.mapFeatures = mapFeatures;

        // Parsing runs only for non-null text; a failed parse keeps the raw string but leaves the
        // feature map unchanged.
        if (mapFeatures != null) {
            parseFeatures(mapFeatures);
        }
    }

    @Override
    public final String getMapFeatures()
    {
        return mapFeatures;
    }

    @Override
    public final double getRating()
    {
        return scoreBolognese;
    }

    /**
     * Parses a JSON object of numbers into the feature map
     */
    private void parseFeatures(String mapFeatures)
    {
        // Every value must be a number: {"a":1,"b":0.5} gives {a=1.0, b=0.5}, while a single
        // non-numeric value throws and the whole map is dropped, leaving features as before.
        if (mapFeatures == null) return;

        try {
            JSONObject object = new JSONObject(mapFeatures);
            Map<String, Double> helperMap = new HashMap<String, Double>();
            Iterator<String> i = object.keys();

            while (i.hasNext()) {
                String key = i.next();
                helperMap.put(key, object.getDouble(key));
            }

            // The map is swapped in only after every key has parsed.
            features = helperMap;
        }
        catch (JSONException e) {
            LogIncoming.logError(logTag, "Failed to parse map type features for video " + mapFeatures);
        }
    }

    /**
     * return empty map in case no map features was previously parsed
     */
    @Override
    public final Map<String, Double> getFeatures()
    {
        // When nothing was parsed, each call returns a new empty map, so entries put into it are
        // not kept.
        if (features != null) {
            return features;
        }
        else {
            return new HashMap<String, Double>();
        }
    }

    @Override
    public final void setPrefetchStatus(PREFETCH_STATUS newStatus)
    {
        prefetchStatus = newStatus;
    }

    public static String videoIdFromFile(File file)
    {
        // Inverse of fileNameForVideoId: "abc_12.mp4" gives "abc:12". The round trip holds only
        // for ids with no '.' or '_' and at most one ':'; "a:b:c" comes back as "a:b_c".
        return file.getName().split("\\.")[0].replaceFirst("_", ":");
    }

    public static String fileNameForVideoId(String videoId_)
    {
        // Every ':' becomes '_', e.g. "abc:12" gives "abc_12.mp4".
        return videoId_.replace(":", "_") + ".mp4";
    }

    @Override
    public final Map<String, DeepLinkAction> getDeepLinks()
    {
        // Never returns null; a missing map becomes a new empty map on each call.
        return deepLinkActions == null? new HashMap<String, DeepLinkAction>() : deepLinkActions;
    }

    /** @return true if a download is in progress */
    @Override
    public final boolean isDownloadInProgress()
    {
        boolean result = false;
        // Only IN_PROGRESS counts, and the entity is logged when logging is enabled.
        if (prefetchStatus == PREFETCH_STATUS.IN_PROGRESS) {
            result = true;
          if (LogIncoming.enabled) {
            LogIncoming.logInfo(logTag, "Download in-progress for : " + this);
          }
        }
        return result;
    }
    @Override
    public final String getSegmentationMatchMode()
    {
        return segmentationMatchMode;
    }
    @Override
    public final Map<String, Set<String>> getSegmentationTargetRules()
    {
        return segmentationTargetRules;
    }

    /**
     * @param time (epoch)
     * @return true if there is an embargo and the time is not after it
     */
    @Override
    public final boolean isEmbargoedAt(long time)
    {
        // With embargoEpoch 1000, time 1000 is embargoed and 1001 is not; an embargo of 0 never
        // applies.
        return embargoEpoch > 0 && time <= embargoEpoch;
    }

    /**
     * Part of VideoDescriptor, whose name is kept for the host: returns the duration, not a time
     * @return
     * duration in milliseconds
     */
    @Override
    public final long getTimestamp()
    {
        return durationSeconds * 1000;
    }

    private static final String logTag = "VideoEntity";

	@Override
	public final boolean hasAsapDeadline()
	{
		return this.asapDeadline > 0;
	}

    /**
     * Each constant pairs a database column name with its index in the buildSelectQuery select
     * list. Constant names and column names differ in several places, so writes must use
     * getColumnName. AUTHOR_NAME has index -1 because toContentValues writes it but the query
     * never selects it.
     */
    public static enum VideoEntityColumn implements DBColumn
    {
 
        VIDEO_ID("video_id",0),
        AUTHOR("author",1),
        TITLE("title",2), 
        DESCRIPTION("description",3),
        PRESENTATON_COUNT("plays",4),
        USER_MAX_PLAY_COUNT("likes",5),
        NOTIFICATION_TITLE("stemstotags",8),
        PUBLISHED("published",10),
        MEDIA_URL("url_stream",11),

        /**
         * Declaration order does not follow the indexes; only the numbers passed in matter for
         * reads.
         */
        SCORE_BOLGONESE("score_bolognese",13),
        SCORE_ALFREDO("score",12),
        
        DURATION_SECONDS("duration",29),
        PREFETCH_STATUS("prefetch_status",15),
        DOWNLOAD_ID("download_id",47),
        LOCAL_URI("local_uri",46),
        HAS_BEEN_SEEN("has_been_seen",14),

        EXPIRY_EPOCH("expiry_epoch",43),
        EMBARGO_EPOCH("embargo_epoch",42),
        CREATED_EPOCH("push_recommendation_created_epoch",44),

        ENDCARD_PROMPT  ("purchase_text", 39), 
        ENDCARD_ACTION_URL    ("purchase_target_url", 40),
        SHOW_ENDCARD      ("has_associated_video", 41),

        TIME_LAST_NOTIFIED("time_last_seen",36),
        DOWNLOADED_WITH_POLICY("downloaded_with_policy",38),
        PERCENTAGE_WATCHED("percentage_watched",16),
        MAP_FEATURES("channel",32),
        SOURCE_IDS("source_ids",45),
        AUTHOR_NAME("author_name",-1),
        
        TIME_DOWNLOADED("time_downloaded", 48),
        TIME_LAST_WATCHED("time_last_watched", 49),
        ASAP_DEADLINE("asap_deadline",50),
        SPONSOR_TYPE("sponsor_type",51),
        USER_ACTION_LINKS("user_action_links",7),
        SEGMENTATION_MATCH_MODE("segmentation_match_mode", 52),
        SEGMENTATION_TARGET_RULES("segmentation_target_rules", 53),
        NB_FAILED_FETCH("nb_failed_fetch", 54),
        ASAP_CELLULAR("prefetchable", 55),
        LAST_WATCHED_POSITION("hide", 56),
        IS_LOCKED("control_embed", 57),

        /**
         * These columns come from the joined thumbnail table under the t alias and are read row by
         * row by readThumbnail.
         */
        THUMBNAIL_URL                ("url",   58),
        THUMBNAIL_WIDTH                ("width",   59),
        THUMBNAIL_HEIGHT                ("height",   60),
        
        BROADCAST_RULES("broadcast_rules", 61);

        VideoEntityColumn(String columnName, int columnNumber)
        {
            mColumnName = columnName;
            mQueryColumnNumber = columnNumber;
        }

        public String  mColumnName;
        public int                                  mQueryColumnNumber;

        /**
         * Column index in the select query, -1 if the column is not selected
         */
        @Override
        public final int getQueryColumnNumber()
        {
            return mQueryColumnNumber;
        }

        @Override
        public final String getColumnName()
        {
            return mColumnName;
        }

    }
}
