/*
 * Stores and queries the app's local video data in an SQLite database: video rows, their
 * thumbnails and scores, download and watch status, and Wi-Fi network observation counts. The
 * constructor opens the database through a helper built from a creation script, and `initialize`
 * must run before any error path, because error reporting goes through the sensation service it
 * fetches. Writes run inside transactions and always end them in `finally`. Download completion
 * also gathers storage, size and metadata figures into an analytics event. Static helpers build
 * `where` fragments on the `v` table alias and pass them to `VideoEntity.queryVideos`.
 */
package com.sytatec.au.foundation.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.sytatec.au.foundation.PublicationOrderVideoComparator;
import com.sytatec.au.foundation.scoring.Algorithm;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.videomanagement.Thumbnail;
import com.sytatec.au.foundation.videomanagement.UnifiedVideoDescriptor;
import com.sytatec.au.foundation.videomanagement.VideoEntity;
import com.sytatec.au.sdk.analytics.sensation.SensationBuilder;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.au.sdk.prefetch.VideoMetaData;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Entry point for local data management.
 * Is responsible for persisting video-related data
 * resulting from download, playback and activity in other modules.
 */
public class DataService implements IncomingServiceInterface {
    /**
     * Log tag used by every log call in this class.
     */
    public static final String tag = "DataService";

    /**
     * Classpath location of the SQL script that the open helper is given for building the schema.
     */
    private static final String DEFAULT_DATABASE_CREATION_SCRIPT = "/com/sytatec/au/database/create_tables.sql";
    /**
     * Database file name; `resetDatabase` and the database-size figure in `onDownloadFinished`
     * both look the file up by this name.
     */
    private static final String DEFAULT_DATABASE_NAME = "incoming_media.db";
    /**
     * Owns the connection; `pause` and `resetDatabase` close it through here.
     */
    private SQLiteOpenHelper dbHelper;
    /**
     * Opened writable once in the constructor and used directly by every method below.
     */
    public SQLiteDatabase database;

    /**
     * Null until `initialize` runs; `logError`, `rawQuery` and `persistVideos` report failures
     * through it.
     */
    private SensationService sensationService;

    public DataService() {
        this(DEFAULT_DATABASE_CREATION_SCRIPT, DEFAULT_DATABASE_NAME);
    }

    /**
     * `getWritableDatabase` creates the file and schema on first use, so constructing this service
     * opens the database right away.
     */
    private DataService(String creationSqlScriptPath, String databaseName) {

        dbHelper = new DataServiceSQLiteOpenHelper(ServiceBroker.getInstance().context, creationSqlScriptPath, databaseName);
        database = dbHelper.getWritableDatabase();
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(tag, "DB version: " + database.getVersion());
        }

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Closes the helper, deletes the database file, then restarts the service broker with the same
     * context so every service is rebuilt, this one included, with a fresh database.
     */
    public final void resetDatabase() {
        Context context = ServiceBroker.getInstance().context;

        dbHelper.close();
        context.deleteDatabase(DEFAULT_DATABASE_NAME);

        ServiceBroker.shutdown();
        ServiceBroker.initialize(context);
    }


    /**
     * Uses the most recent API to a transaction in a non-exclusive manner if possible.
     */
    public static void beginTransactionCompat(SQLiteDatabase database) {
        // `beginTransactionNonExclusive` exists only from Honeycomb (API 11) onward, so older
        // platforms fall back to the exclusive form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            database.beginTransactionNonExclusive();
        } else {
            database.beginTransaction();
        }
    }

    /**
     * Returns null instead of throwing when the query fails, so callers must check for null and
     * close any cursor they get.
     */
    public final synchronized Cursor rawQuery(String sql) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(sql, null);
        } catch (Exception e) {
            LogIncoming.logError(tag, "Query failed", e);
            sensationService.reportException(2009, e);
        }
        return cursor;
    }


    /**
     * Record a batch of video entities, encapsulated in a list of {@link VideoEntity} instances.
     * Videos already present (as judged by their video ID) are not inserted again; their thumbnails are still recorded.
     */
    public final synchronized void persistVideos(List<VideoEntity> videos) {
        // An empty list returns early without opening a transaction.
        if (videos.isEmpty()) {
            return;
        }
        // Set when an insert fails; the reset is deferred until after the transaction has closed.
        boolean resetNeeded = false;
        beginTransactionCompat(database);
        try {
            for (VideoEntity video : videos) {
                boolean exists = false;
                String videoId = video.videoId;
                // Looks for an existing row with the same video ID; if the query fails the cursor
                // is null, `exists` stays false and an insert is attempted.
                Cursor cursor = queryTable("video",
                        VideoEntity.VideoEntityColumn.VIDEO_ID.mColumnName + " = ?",
                        new String[]{videoId});

                if (null != cursor) {
                    exists = cursor.getCount() > 0;
                    cursor.close();
                }

                if (!exists) {
                    try {
                        ContentValues values = new ContentValues();
                        // The status is set on the entity before `toContentValues`, so a newly
                        // inserted row always starts as not downloaded.
                        video.prefetchStatus = UnifiedVideoDescriptor.PREFETCH_STATUS.NOT_DOWNLOADED;
                        values.put(VideoEntity.VideoEntityColumn.VIDEO_ID.mColumnName, videoId);
                        ContentValues videoContentValues = video.toContentValues(values);
                        long rowId = database.insertOrThrow("video", null, videoContentValues);
                        if (LogIncoming.enabled) {
                            LogIncoming.logDebug(tag, "Inserted video " + video + "in DB at row:" + rowId);
                        }
                    } catch (Exception e) {
                        sensationService.reportUnrecoverableError(2009,
                                "Unable to persist new video from feed",
                                Log.getStackTraceString(e));
                        // The database file is deleted and the broker restarted once the
                        // transaction has ended.
                        resetNeeded = true;
                        // Stops handling the remaining videos. Control falls out of the loop to
                        // `setTransactionSuccessful`, so rows written before the failure are
                        // committed before the reset.
                        break;
                    }
                }
                // Thumbnails are written for every video that gets this far, whether it was just
                // inserted or was already present.
                List<Thumbnail> thumbnails = video.thumbnails;
                if (thumbnails.size() != 0) {

                    for (Thumbnail thumbnail : thumbnails) {
                        ContentValues values = new ContentValues();
                        // Width and height are joined as text with no separator, for example 320
                        // and 180 give the label "opaque_320180".
                        values.put("label",
                                "opaque_" + thumbnail.width + thumbnail.height);
                        values.put("height",
                                Integer.valueOf(thumbnail.height));
                        values.put("width",
                                Integer.valueOf(thumbnail.width));
                        values.put("url",
                                thumbnail.url);
                        values.put("video_id",
                                video.videoId);
                        try {
                            database.insertOrThrow("thumbnail", null, values);
                        } catch (Exception e) {
                            // If the insert fails, the values overwrite the row for this video
                            // labelled 'deprecated'. If there is no such row, nothing is written.
                            database.update("thumbnail", values,
                                    "video_id=? and label ='deprecated'",
                                    new String[]{String.valueOf(video.videoId)});
                        }
                    }
                }
                // Lets other threads use the database between videos without ending this
                // transaction.
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();

        } catch (Exception e) {
            // Any other exception leaves the transaction unmarked, so `endTransaction` rolls back
            // every insert in this batch.
            logError("Failed to insert video in DB", e);
        } finally {
            database.endTransaction();
        }
        if (resetNeeded) {
            resetDatabase();
        }
    }

    /**
     * Updates the download status for a single video.
     *
     * @param video      the video to update.
     * @param nextStatus the new status for the video.
     */
    public final void updateDownloadStatus(UnifiedVideoDescriptor video,
                                           UnifiedVideoDescriptor.PREFETCH_STATUS nextStatus) {
        // The descriptor is updated first because the values below are read back from it, not from
        // `nextStatus`.
        video.setPrefetchStatus(nextStatus);
        beginTransactionCompat(database);

        try {
            ContentValues values = new ContentValues();
            values.put(VideoEntity.VideoEntityColumn.PREFETCH_STATUS.mColumnName, Integer.valueOf(video.getPrefetchStatus().mDBValue));
            values.put(VideoEntity.VideoEntityColumn.LOCAL_URI.mColumnName, video.getLocalPath());
            values.put(VideoEntity.VideoEntityColumn.DOWNLOAD_ID.mColumnName, Long.valueOf(video.getDownloadId()));

            // The download time is written only for final outcomes, success or failure, not for
            // intermediate statuses.
            if (nextStatus == UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED ||
                    nextStatus == UnifiedVideoDescriptor.PREFETCH_STATUS.FAILED) {
                values.put(VideoEntity.VideoEntityColumn.TIME_DOWNLOADED.mColumnName, Long.valueOf(System.currentTimeMillis()));
            }

            // Only rows not marked deleted are updated; a soft-deleted video keeps its old status.
            database.update("video",
                    values,
                    "video_id=? and _deleted is 0",
                    new String[]{String.valueOf(video.getVideoId())});
            if (!video.isValid()) {
                if (LogIncoming.enabled) {
                    LogIncoming.logError(tag, "Video state is invalid after updating download status. Deleting. " + video);
                }
                // When the new status is already DELETED, the call to the download service is
                // skipped and only the rows are removed.
                if (nextStatus != UnifiedVideoDescriptor.PREFETCH_STATUS.DELETED) {
                    ServiceBroker.getInstance()
                            .getService(PushVideoDownloadService.class)
                            .removeVideo(video);
                }
                if (video != null) {
                    // Remove the video together with its scores and thumbnails
                    String videoId = video.getVideoId();
                    if (LogIncoming.enabled) {
                        LogIncoming.logDebug(tag, "deleteEverythingAbout:" + videoId);
                    }
                    try {
                        String[] whereArgs = new String[]{String.valueOf(videoId)};
                        // Scores and thumbnails are deleted before the video row, all inside the
                        // open transaction. A failure here is caught locally, so the status update
                        // above is still committed.
                        database.delete("score", "video_id=?", whereArgs);
                        database.delete("thumbnail", "video_id=?", whereArgs);
                        database.delete("video", "video_id=?", whereArgs);
                    } catch (Exception e) {
                        logError("Could not delete everyhting about " + videoId, e);
                    }
                    if (LogIncoming.enabled) {
                        LogIncoming.logInfo(tag, "Removed video from the DB: " + video);
                    }
                }
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            logError("Failed to update prefetch status for: " + video, e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Local logging depends on the `LogIncoming` flag, but the error is always reported to the
     * sensation service under code 2009.
     */
    public final void logError(String message, Exception e) {
        if (LogIncoming.enabled) {
            LogIncoming.logError(tag, message, e);
        }
        sensationService.reportUnrecoverableError(2009, message, Log.getStackTraceString(e));
    }

    public final void onDownloadFinished(boolean success, String videoId) {

        // Only a failed download touches the database here. The row is set to FAILED without the
        // `_deleted` filter used in `updateDownloadStatus`, and without a download time.
        if (!success) {
            beginTransactionCompat(database);
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put(
                        VideoEntity.VideoEntityColumn.PREFETCH_STATUS.mColumnName,
                        Integer.valueOf(UnifiedVideoDescriptor.PREFETCH_STATUS.FAILED.mDBValue));

                database.update("video",
                        contentValues,
                        "video_id=?",
                        new String[]{String.valueOf(videoId)});
                database.setTransactionSuccessful();
            } catch (Exception e) {
                logError("Failed to update DB after video download: " + videoId, e);
            } finally {
                database.endTransaction();
            }
        }

        // The video is reloaded through `getVideo`, which skips soft-deleted rows. A deleted or
        // missing video is reported under code 2011 and no event is built.
        UnifiedVideoDescriptor video = getVideo(videoId);

        if (null == video) {
            sensationService.reportUnrecoverableError(2011,
                    "Video missing from DB when recording download completion",
                    "Video ID: " + videoId);
            return;
        }

        if (LogIncoming.enabled) {
            LogIncoming.logDebug(tag, "Video download finished. video_id:" + video.getVideoId() + ",success:" + success);
        }


        PushVideoDownloadService downloadService =
                ServiceBroker.getInstance().getService(PushVideoDownloadService.class);

        SensationBuilder.VIDEO_DOWNLOAD.DOWNLOAD_RESULT downloadResult = success
                ? SensationBuilder.VIDEO_DOWNLOAD.DOWNLOAD_RESULT.ISDK_DOWNLOAD_RESULT_COMPLETE
                : SensationBuilder.VIDEO_DOWNLOAD.DOWNLOAD_RESULT.ISDK_DOWNLOAD_RESULT_FAILED;

        // A successful download whose metadata cannot be read is reported as invalid metadata
        // rather than complete.
        if (success && VideoMetaData.retrieve(video) == null) {
            downloadResult = SensationBuilder.VIDEO_DOWNLOAD.DOWNLOAD_RESULT.ISDK_DOWNLOAD_RESULT_INVALID_METADATA;
        }

        SensationBuilder builder = new SensationBuilder(SensationBuilder.SensationTypes.ISDK_VIDEO_DOWNLOAD_EVENT);
        // Offset from UTC in milliseconds at the current instant, including daylight saving; for
        // example UTC+2 gives 7200000.
        int gmtOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        // Starts from the sensation data already collected for this video and event code, then
        // adds the download figures below.
        builder.putAll(downloadService.sensationService.getSensationData(video.getVideoId(), builder.eventCode));
        double fileSize = PushVideoDownloadService.getVideoSizeMb(video);
        // Whole kilobytes by integer division; a 1,572,864-byte file gives 1536, and a missing
        // file gives 0.
        long dbSizeKb = downloadService.context.getDatabasePath(DEFAULT_DATABASE_NAME).length() / 1024L;
        builder.put(SensationBuilder.VIDEO_DOWNLOAD.DB_SIZE, Long.valueOf(dbSizeKb));
        File storageDirectory = downloadService.storageManager.getStorageDirectory();
        // Storage figures, file size, video ID, result and timestamp are added only when a storage
        // directory exists; otherwise only the -1 placeholders below are added.
        if (storageDirectory != null) {
            StatFs statFs = new StatFs(storageDirectory.getAbsolutePath());
            int storageTotal = PushVideoDownloadService.getTotalMegabytes(statFs);
            int storageAvailable = PushVideoDownloadService.getAvailableMegabytes(statFs);
            builder.put(SensationBuilder.VIDEO_DOWNLOAD.VIDEO_ID, video.getVideoId())
                    .put(SensationBuilder.VIDEO_DOWNLOAD.FILESIZE, Double.valueOf(fileSize))
                    .put(SensationBuilder.VIDEO_DOWNLOAD.STORAGE_TOTAL, Integer.valueOf(storageTotal))
                    .put(SensationBuilder.VIDEO_DOWNLOAD.STORAGE_AVAILABLE, Integer.valueOf(storageAvailable))
                    .setTimestamp(SensationBuilder.VIDEO_DOWNLOAD.TS_DOWNLOAD_COMPLETE)
                    .put(SensationBuilder.VIDEO_DOWNLOAD.RESULT, Integer.valueOf(downloadResult.ordinal()))
                    .put(SensationBuilder.VIDEO_DOWNLOAD.GMT_OFFSET, Integer.valueOf(gmtOffset));
            VideoMetaData metaData = VideoMetaData.retrieve(video);
            if (metaData != null) {
                builder.put(SensationBuilder.VIDEO_DOWNLOAD.DURATION, Integer.valueOf(metaData.durationSeconds))
                        .put(SensationBuilder.VIDEO_DOWNLOAD.BITRATE, Integer.valueOf(metaData.bitrate))
                        .put(SensationBuilder.VIDEO_DOWNLOAD.RESOLUTION, Integer.valueOf(metaData.height));
                // Instagram videos not lasting 15 seconds get their stored duration corrected
                if (metaData.durationSeconds != 15 && video.getVideoId().startsWith("instagram")) {
                    builder.put(SensationBuilder.VIDEO_DOWNLOAD.DURATION_UPDATE, Integer.valueOf(1));
                    video.setDurationSeconds(metaData.durationSeconds);
                    video.clearCache();
                }
            } else {
                // -1 marks duration, bitrate and resolution as unknown when the metadata could not
                // be read.
                builder.put(SensationBuilder.VIDEO_DOWNLOAD.DURATION, Integer.valueOf(-1))
                        .put(SensationBuilder.VIDEO_DOWNLOAD.BITRATE, Integer.valueOf(-1))
                        .put(SensationBuilder.VIDEO_DOWNLOAD.RESOLUTION, Integer.valueOf(-1));
            }
        } else {
            builder.put(SensationBuilder.VIDEO_DOWNLOAD.DURATION, Integer.valueOf(-1))
                    .put(SensationBuilder.VIDEO_DOWNLOAD.BITRATE, Integer.valueOf(-1))
                    .put(SensationBuilder.VIDEO_DOWNLOAD.RESOLUTION, Integer.valueOf(-1));
        }
        List<Integer> sourceIds = video.getSourceIds();
        if (sourceIds != null) {
            builder.put(SensationBuilder.VIDEO_DOWNLOAD.SOURCE_IDS, sourceIds);
        }
        // The event is sent through the download service's sensation service, not the field held
        // by this class.
        downloadService.sensationService.completeSensation(builder, video.getVideoId());
    }

    /**
     * Records that a video has been watched.
     *
     * @param video         the video to update.
     * @param timeStamp     the watch date and time in milliseconds.
     * @param watchTimeSecs the amount watched, stored in the percentage-watched column.
     * @param displayed     <code>true</code> to also increment the presentation count.
     */
    public final void recordVideoWatched(UnifiedVideoDescriptor video,
                                         long timeStamp,
                                         int watchTimeSecs,
                                         boolean displayed) {
        // Each write goes through `updateVideo` in its own transaction and matches the row by
        // video ID only, deleted or not.
        String videoId = video.getVideoId();
        ContentValues values = new ContentValues();
        values.put(VideoEntity.VideoEntityColumn.HAS_BEEN_SEEN.mColumnName,
                Integer.valueOf(1));
        if (displayed) {
            // The new count is the descriptor's in-memory count plus one, written as an absolute
            // value, so it is only correct if the descriptor matches the row.
            values.put(VideoEntity.VideoEntityColumn.PRESENTATON_COUNT.mColumnName,
                    Integer.valueOf(video.getPresentationCount() + 1));
        }
        values.put(VideoEntity.VideoEntityColumn.PERCENTAGE_WATCHED.mColumnName,
                Integer.valueOf(watchTimeSecs));

        // A zero or negative watch time marks the video as seen but leaves the last-watched time
        // unchanged.
        if (watchTimeSecs > 0) {
            values.put(VideoEntity.VideoEntityColumn.TIME_LAST_WATCHED.mColumnName,
                    Long.valueOf(timeStamp));
        }
        updateVideo(videoId, values);
    }

    /**
     * Stores only the last-notified time; the presentation count is not changed here.
     */
    public final void recordPresentation(String videoId, long timeStamp) {
        ContentValues values = new ContentValues();
        values.put(VideoEntity.VideoEntityColumn.TIME_LAST_NOTIFIED.mColumnName,
                Long.valueOf(timeStamp));
        updateVideo(videoId, values);
    }

    /**
     * Updates every row with the given ID, including soft-deleted ones, with whatever columns the
     * caller supplies.
     */
    public final void updateVideo(String videoId, ContentValues values) {
        beginTransactionCompat(database);
        try {

            database.update("video",
                    values,
                    "video_id=?",
                    new String[]{String.valueOf(videoId)});
            database.setTransactionSuccessful();
        } catch (Exception e) {
            String message = "Failed to update video: " + videoId;
            if (LogIncoming.enabled) {
                LogIncoming.logWarning(tag, message, e);
            }
            // The sensation service is fetched from the broker here instead of using the field.
            ServiceBroker.getInstance()
                    .getService(SensationService.class)
                    .reportUnrecoverableError(2009,
                            message,
                            Log.getStackTraceString(e));
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Counts rows with a non-null video ID, soft-deleted rows included. Returns 0 for an empty
     * table or a failed query.
     */
    public final int getVideoCount() {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select count(video_id) from video;");
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    return cursor.getInt(0);
                }
            }

        } catch (Exception e) {
            logError("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }


    public final UnifiedVideoDescriptor getVideo(String videoId) {
        UnifiedVideoDescriptor videoEntity = null;

        // The ID is embedded as an escaped SQL string literal, and soft-deleted videos are
        // excluded.
        String clause = "where v.video_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(videoId)) + " and v._deleted is 0";

        // The outer joins can produce several rows for one video, one for each thumbnail or
        // recommendation combination. The cursor is handed over positioned on the first row.
        String sql = VideoEntity.buildSelectQuery() + "from video as v " +
                "left outer join thumbnail as t on v.video_id = t.video_id " +
                "left outer join recommendation as r on r.video_id = v.video_id " +
                "left outer join recommendation_feedback as rf on rf.recommendation_id = r.recommendation_id " +
                clause + ";";

        Cursor cursor = rawQuery(sql);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                videoEntity = new VideoEntity(videoId, cursor);
            }
            cursor.close();
        }
        // Null when the query failed or no matching row was found.
        return videoEntity;
    }

    /**
     * Returns the new row ID, or -1 if the insert failed.
     */
    public final long insertRow(String table, ContentValues values) {
        long result = -1;
        // Calls the non-exclusive method directly, without the API-level fallback in
        // `beginTransactionCompat`.
        database.beginTransactionNonExclusive();
        try {
            result = database.insertOrThrow(table, null, values);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            logError("Failed insert for table " + table, e);
        } finally {
            database.endTransaction();
        }
        return result;
    }

    /**
     * `key` is inserted into the SQL as a column name, and only `idValue` is bound as an argument.
     */
    public final void updateRows(String table, ContentValues values, String key, String idValue) {
        database.beginTransactionNonExclusive();
        try {
            int affected = database.update(table, values, key + " = ?", new String[]{idValue});
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(tag, "Successfully updated " + affected + " rows in " + table + "-->" + key + " = " + idValue);
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            logError("Failed insert for table " + table, e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Selects every column of the matching rows; returns null on failure, and the caller owns and
     * must close the cursor.
     */
    public final synchronized Cursor queryTable(String table, String selection, String[] selectionValues) {
        Cursor cursor = null;
        try {
            cursor = database.query(table, null, selection, selectionValues, null, null, null);
        } catch (Exception e) {
            logError("Query failed", e);
        }
        return cursor;
    }

    public final void incrementSsidCount(String ssid, int place) {
        beginTransactionCompat(database);
        // `place` is written into the SQL as an integer, and the SSID is bound as an argument to
        // both statements.
        String sqlCreate = "INSERT OR IGNORE INTO bssid_obs (ssid, place, cnt) VALUES (?, " + place + ", 0);";
        String sqlUpdate = "UPDATE bssid_obs  SET cnt = cnt + 1 WHERE ssid =? AND place=" + place + ";";
        try {
            Object[] bindArgs = new Object[]{String.valueOf(ssid)};
            // Insert-or-ignore followed by an increment, in one transaction: a new pair starts at
            // 0 and ends at 1. When the insert is ignored, the existing count goes up by one.
            database.execSQL(sqlCreate, bindArgs);
            database.execSQL(sqlUpdate, bindArgs);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            logError("incSSIDCount", e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns the SSID with the highest count for the place, or null when there is none or the
     * query fails. Ties come back in whatever order SQLite returns them.
     */
    public final String getTopSsid(int placeType) {
        String ssid = null;
        Cursor cursor = null;
        try {
            String sql = "select ssid from bssid_obs where place =" + placeType
                    + " ORDER BY cnt DESC LIMIT 1";
            cursor = database.rawQuery(sql, null);
            if (null != cursor && cursor.moveToNext()) {
                ssid = cursor.getString(0);
            }
        } catch (Exception e) {
            logError("", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ssid;
    }


    /**
     * Returns false for an empty map or a failed transaction, and true otherwise. The map is
     * cleared in `finally` in both of those cases, but not when it arrives empty.
     */
    public final boolean saveScores(Map<String, ? extends Map<Algorithm.AlgoResult, Double>> scores) {
        if (0 == scores.size()) {
            return false;
        }

        beginTransactionCompat(database);
        try {
            for (String videoId : scores.keySet()) {
                Map<Algorithm.AlgoResult, Double> map = scores.get(videoId);
                double score;
                // Only the BOLOGNESE result is used; a missing entry becomes negative infinity,
                // which marks the video as having no score.
                if (map.containsKey(Algorithm.AlgoResult.BOLOGNESE)) {
                    score = map.get(Algorithm.AlgoResult.BOLOGNESE);
                } else {
                    score = Double.NEGATIVE_INFINITY;
                }

                LogIncoming.logDebug(tag, "Score for video_id:" + videoId + "\t:" + score);
                if (score != Double.NEGATIVE_INFINITY) {
                    // The same value goes to both score columns as Java's decimal text, for
                    // example 0.75 gives "score=0.75, score_bolognese=0.75".
                    String sqlUpdate = "update video set score=" + score +
                            ", score_bolognese=" + score +
                            " where video_id=?;";
                    database.execSQL(sqlUpdate, new Object[]{String.valueOf(videoId)});
                } else if (LogIncoming.enabled) {
                    LogIncoming.logDebug(tag, "No score for video_id:" + videoId + "\t:" + score);
                }
                database.yieldIfContendedSafely();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            logError("Failed to persiste video score", e);
            // Returning from the catch still runs `finally`, so the transaction is rolled back and
            // the map is cleared.
            return false;
        } finally {
            database.endTransaction();
            scores.clear();
        }

        return true;
    }


    @Override
    public final void initialize() {
        // Must run before any failure path that reports an error, since those calls go through
        // this field.
        sensationService = ServiceBroker.getInstance().getService(SensationService.class);
    }

    @Override
    public final void pause() {
        // Closes the helper. The `database` field keeps its old reference and is not reopened
        // here.
        dbHelper.close();
    }

    @Override
    public final void onTick() {
    }

    /**
     * Deletes every row of the video table in one transaction; the other tables are left as they
     * are.
     */
    @Override
    public final void release() {
        beginTransactionCompat(database);
        try {
            database.delete("video", null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            logError("Failure while deleting all data from video tables", e);
        } finally {
            database.endTransaction();
        }
    }

    @Override
    public final boolean isBusy() {
        // Reports busy unconditionally.
        return true;
    }


    /**
     * Builds " where v.<seen> is 1 and v.<status> is <DOWNLOADED value>" and runs it through
     * `queryVideos`.
     */
    public static List<UnifiedVideoDescriptor> getSeenDownloadedVideos() {
        StringBuilder query = new StringBuilder(" where ");
        query.append("v.");
        query.append(VideoEntity.VideoEntityColumn.HAS_BEEN_SEEN.mColumnName);
        query.append(" is 1");
        query.append(" and ");
        appendStatusFilter(query, UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);
        return queryVideos(query);

    }

    /**
     * Selects undownloaded videos that have a positive ASAP deadline.
     */
    public static List<UnifiedVideoDescriptor> getPendingVideos() {
        StringBuilder query = new StringBuilder(" where ");
        appendAsapFilter(query);
        query.append(" and ");
        appendStatusFilter(query, UnifiedVideoDescriptor.PREFETCH_STATUS.NOT_DOWNLOADED);
        // Uses a raw list so the result can be sorted with the comparator and returned as
        // descriptors.
        List pendings = VideoEntity.queryVideos(0, Integer.MAX_VALUE, query.toString());

        // Sort by publication order
        Collections.sort(pendings, new PublicationOrderVideoComparator());

        // Callers get a read-only view and cannot reorder or change the sorted list.
        return Collections.unmodifiableList(pendings);

    }

    /**
     * Appends only the condition, with no leading "and", so callers add the connectors themselves.
     */
    public static void appendAsapFilter(StringBuilder query) {
        query.append("v.")
                .append(VideoEntity.VideoEntityColumn.ASAP_DEADLINE.mColumnName)
                .append(" > 0");

    }

    private static void appendUnseenFilter(StringBuilder query) {
        query.append("v.")
                .append(VideoEntity.VideoEntityColumn.HAS_BEEN_SEEN.mColumnName)
                .append(" is 0");

    }


    public static List<UnifiedVideoDescriptor> getUnseenDownloadedVideos() {
        StringBuilder query = new StringBuilder(" where ");

        appendUnseenFilter(query);
        query.append(" and ");
        DataService.appendStatusFilter(query, UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);

        return queryVideos(query);
    }

    /**
     * The double cast through a raw `List` changes only the static type; the list itself is
     * returned unchanged.
     */
    private static List<UnifiedVideoDescriptor> queryVideos(StringBuilder query) {
        return (List<UnifiedVideoDescriptor>) (List) VideoEntity.queryVideos(0, Integer.MAX_VALUE, query.toString());
    }

    /**
     * Returns the same builder so calls can be chained. `is` compares like `=` here because the
     * status value is a number.
     */
    private static StringBuilder appendStatusFilter(StringBuilder builder, UnifiedVideoDescriptor.PREFETCH_STATUS prefetched) {
        return builder.append("v.")
                .append(VideoEntity.VideoEntityColumn.PREFETCH_STATUS.mColumnName)
                .append(" is ")
                .append(prefetched.mDBValue);
    }

    /**
     * Combines three conditions: unseen, downloaded and with a positive ASAP deadline.
     */
    public static List<UnifiedVideoDescriptor> getUnseenDownloadedAsapVideos() {
        StringBuilder query = new StringBuilder(" where ");

        appendUnseenFilter(query);
        query.append(" and ");
        appendStatusFilter(query, UnifiedVideoDescriptor.PREFETCH_STATUS.DOWNLOADED);
        query.append(" and ");
        appendAsapFilter(query);


        return queryVideos(query);
    }

    /**
     * Builds the same condition as `appendStatusFilter`, written inline.
     */
    public static List<UnifiedVideoDescriptor> getVideosByStatus(UnifiedVideoDescriptor.PREFETCH_STATUS prefetchStatus) {
        StringBuilder query = new StringBuilder(" where ");
        query.append("v.")
                .append(VideoEntity.VideoEntityColumn.PREFETCH_STATUS.mColumnName)
                .append(" is ")
                .append(prefetchStatus.mDBValue);

        return queryVideos(query);
    }


}
