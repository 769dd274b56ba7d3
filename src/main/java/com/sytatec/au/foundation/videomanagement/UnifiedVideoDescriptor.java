package com.sytatec.au.foundation.videomanagement;

import android.util.SparseArray;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.pvnsdkimpl.VideoDescriptor;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A video record that can be encoded for storage and also serves as a VideoDescriptor. PVNWorker
 * rebuilds one from JSON via VideoEntity.
 */
public interface UnifiedVideoDescriptor extends Encodable, VideoDescriptor {

  /** Whether this video has an ASAP deadline (a positive {@link #getAsapDeadline}) */
  public boolean hasAsapDeadline();

  /**
   * Whether the video is valid to be consumed for services such as content displaying etc
   *
   * @return true if the video is valid, false otherwise
   */
  public boolean isValid();

  /**
   * Returns the ids of the recommendation sources of this video (feed "source_id", DB column
   * source_ids)
   *
   * @return the source ids of this video, or null if none were read
   */
  public List<Integer> getSourceIds();

  /**
   * Returns the map features of this video, parsed from its map features JSON (feed
   * "map_features")
   *
   * @return the feature values of this video by name, empty if none were parsed
   */
  public Map<String, Double> getFeatures();

  /** The description of this video */
  public String getDescription();

  /** The segmentation match mode: "all" when every target rule must match */
  public String getSegmentationMatchMode();

  /**
   * Gets the timestamp when the video can be considered as stale data
   *
   * @return the timestamp in the format of seconds since epoch
   */
  public long getExpiryTime();

  /**
   * Whether this video may be downloaded over cellular data (feed "asap_cellular")
   *
   * @return true if the video may be downloaded over mobile data, false otherwise.
   */
  public boolean isAsapCellular();

  /**
   * The notification title of the video (feed "notification_title")
   *
   * @return the notification title of the video
   */
  public String getNotificationTitle();

  /**
   * Sets the policy this video was downloaded with, and writes it to the video's
   * downloaded_with_policy column.
   *
   * @param downloadedWithPolicy the download policy
   */
  public void setDownloadedWithPolicy(String downloadedWithPolicy);

  /**
   * The number of times this video has been presented (DB column plays)
   *
   * @return how many times this video has been presented
   */
  public int getPresentationCount();

  /**
   * The unique id of this video
   *
   * @return the id of this video
   */
  public String getVideoId();

  /**
   * The target url of the endcard action (feed "endcard_action_url")
   *
   * @return the endcard action url of this video
   */
  public String getEndcardActionUrl();

  /**
   * Check if this video is locked; a locked video is never removed from storage.
   *
   * @return true if this video is locked, false otherwise
   */
  public boolean isLocked();

  /**
   * Gets the url of the video media to download and play (the highest bitrate in the feed)
   *
   * @return the media url of this video
   */
  public String getMediaUrl();

  /**
   * Gets the prompt text of the endcard action (feed "endcard_action_prompt")
   *
   * @return the endcard prompt
   */
  public String getEndcardPrompt();

  /**
   * Returns the rating of this video (DB column score_bolognese)
   *
   * @return the rating of this video
   */
  public double getRating();

  /**
   * How much of this video has been watched, in percent (0 to 100)
   *
   * @return the percentage of this video that has been watched
   */
  public int getPercentageWatched();

  /**
   * Returns the broadcast rules of this video (feed and DB "broadcast_rules"), which
   * RuleBasedTiming uses as its rules
   *
   * @return the broadcast rules of this video
   */
  public List<String> getBroadcastRules();

  /**
   * Returns the ASAP deadline of this video in seconds since Unix Epoch (feed
   * "asap_deadline_epoch"), 0 if there is none
   *
   * @return the ASAP deadline of this video in seconds since Unix Epoch
   */
  public long getAsapDeadline();

  /**
   * Returns the segmentation target rules of this video (feed "targets"/"rules"): the allowed
   * values of each rule key
   *
   * @return the segmentation target rules of this video, or null if there are none
   */
  public Map<String, Set<String>> getSegmentationTargetRules();

  /**
   * Returns the time this video was last notified (presented), in milliseconds since Unix epoch
   * (DB column time_last_seen)
   *
   * @return the time this video was last notified, or 0 if it was not recorded
   */
  public long getTimeLastNotified();

  /**
   * Returns whether this video has been seen by the user
   *
   * @return true if this video has been seen, false otherwise
   */
  public boolean hasBeenSeen();

  /** DB serialization wrapper for the {@link #getPrefetchStatus} property value */
  public static enum PREFETCH_STATUS {
    /** Not downloaded */
    NOT_DOWNLOADED(0, "not downloaded"),
    /** Successfully downloaded */
    DOWNLOADED(1, "downloaded"),
    /** Failed to download */
    FAILED(2, "failed"),
    /** Downloading in progress */
    IN_PROGRESS(3, "in progress"),

    /** Deleted */
    DELETED(4, "deleted"),

    /** Initial state */
    UNINITIALIZED(5, "unitialized");

    /**
     * Readable label only. Just mDBValue is written to the database column.
     */
    String mDescription;

    /** The integer value that the database will store in the column */
    public int mDBValue;

    /**
     * Each dbValue must stay unique. statusByValue is keyed by it, so a duplicate would replace
     * the earlier constant in the index. Renumbering would remap rows already stored.
     */
    PREFETCH_STATUS(int dbValue, String description) {
      mDescription = description;
      mDBValue = dbValue;
    }

    /** Index of enumerable values by database value */
    private static final SparseArray<PREFETCH_STATUS> statusByValue =
        new SparseArray<UnifiedVideoDescriptor.PREFETCH_STATUS>();

    static {
      // Enum constants are built before this block runs. statusByValue is declared above the
      // block, so its initializer has already run here. Moving the field below the block would
      // leave it null at this point.
      for (PREFETCH_STATUS type : values()) {
        statusByValue.put(type.mDBValue, type);
      }
    }

    /**
     * Returns the status stored under the given database value
     *
     * @param value the database value
     * @return the matching status, or {@link #NOT_DOWNLOADED} if there is none
     */
    public static PREFETCH_STATUS fromDbValue(int value) {
      // Values with no constant, such as 6 or -1, yield NOT_DOWNLOADED rather than null.
      // UNINITIALIZED (5) stays distinct from this fallback.
      PREFETCH_STATUS status = statusByValue.get(value);
      return status == null ? NOT_DOWNLOADED : status;
    }
  }

  /**
   * Returns the end of the embargo of this video, before which it must not be shown
   *
   * @return the embargo epoch of this video in milliseconds, 0 if there is none
   */
  public long getEmbargoEpoch();

  /**
   * Returns the publish time of this video (feed "published_epoch")
   *
   * @return the publish time of this video
   */
  public long getPublished();

  /**
   * Check if this video is sponsored (feed "sponsored", DB column sponsor_type)
   *
   * @return true if this video is sponsored, false otherwise
   */
  public boolean isSponsorType();

  /**
   * Whether an endcard is shown for this video (feed "endcard_show")
   *
   * @return true if this video shows an endcard, false otherwise
   */
  public boolean isShowEndcard();

  /**
   * Returns the collection of deep link actions for this video
   *
   * @return the deep link actions of this video by key
   */
  public Map<String, DeepLinkAction> getDeepLinks();

  public Thumbnail getThumbnail2();

  /** The map features of this video as JSON text (feed "map_features"), or null */
  public String getMapFeatures();

  /** Why this video can no longer be handled (its download failed), or null */
  public String getError();

  /** Returns the status of the prefetch for this video */
  public PREFETCH_STATUS getPrefetchStatus();

  /**
   * PVNWorker passes the download manager's "local_uri" here on a successful download, before the
   * status is set to DOWNLOADED.
   */
  public void setLocalPath(String path);

  /** The local file URI of the downloaded video, or null */
  public String getLocalPath();

  /**
   * The creation time of this video's most recent recommendation, in milliseconds since Unix epoch
   *
   * @return the created epoch of this video
   */
  public long getCreatedEpoch();

  /**
   * The download manager's request id for this video, also used as its notification id
   *
   * @return the download id of this video
   */
  public long getDownloadId();

  /**
   * Determine whether a download of this video is in progress
   *
   * @return {@code true} if the prefetch status is IN_PROGRESS, {@code false} otherwise
   */
  public boolean isDownloadInProgress();

  void copyFrom(UnifiedVideoDescriptor video);

  /**
   * Checks whether this video is still under embargo at the given time: it has an embargo and
   * the time (in milliseconds) is not after it
   */
  boolean isEmbargoedAt(long time);

  File getLocalFile();

  /** Writes the fields of this video to its existing database row (the name is historical) */
  void clearCache();

  /**
   * Sets the duration of this video in seconds, together with its mm:ss text
   *
   * @param durationSeconds the duration of this video in seconds
   */
  void setDurationSeconds(long durationSeconds);

  /**
   * Sets the prefetch download status of this video
   *
   * @param status the pre-fetch download status of this video. (1=downloaded)
   */
  void setPrefetchStatus(PREFETCH_STATUS status);

  /**
   * Sets the download manager's request id for this video.
   *
   * @param downloadId the download id of this video.
   */
  void setDownloadId(long downloadId);

  /** How many times the user is entitled to view this video (feed user_max_presentation_count) */
  int getMaxPlayCount();
}
