package com.sytatec.au.foundation.videomanagement;

import android.net.Uri;

import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodedMap;
import com.sytatec.au.foundation.service.ServiceBroker;

import java.io.File;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Represents an image that is used to represent the video in a video player or playlist browser.
 */
public class Thumbnail implements Encodable {

  /** The url of the thumbnail image. May refer to thumbnail stored in local cache. */
  public String url;

  /** The height of the thumbnail image in pixels. */
  public int height;

  /** The width of the thumbnail image in pixels. */
  public int width;

  /**
   * Constructor for Thumbnail
   *
   * @param url - the URL for the thumbnail image
   * @param height - the height of the thumbnail image
   * @param width - the width of the thumbnail image
   */
  public Thumbnail(String url, int height, int width) {
    this.url = url;
    this.height = height;
    this.width = width;
  }

  /** Default constructor for Thumbnail */
  public Thumbnail() {}

  /**
   * Uses the same three fields as equals, so equal thumbnails hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + height;
    result = prime * result + ((url == null) ? 0 : url.hashCode());
    result = prime * result + width;
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null) return false;
    if (getClass() != obj.getClass()) return false;
    Thumbnail other = (Thumbnail) obj;
    if (height != other.height) return false;
    if (url == null) {
      if (other.url != null) return false;
    } else if (!url.equals(other.url)) return false;
    if (width != other.width) return false;
    return true;
  }

  @Override
  public String toString() {
    return "Thumbnail [url=" + url + ", height=" + height + ", width=" + width + "]";
  }

  /**
   * Builds a unique but predictable local path for the thumbnail download.
   *
   * @return the full path to the file, or null if the file location could not be determined.
   */
  public static String buildCachePath(UnifiedVideoDescriptor vd, Thumbnail thumbnail) {
    // Only the thumbnail is null-checked. vd is dereferenced below, and a null vd throws
    // NullPointerException.
    if (thumbnail == null || thumbnail.url == null) {
      return null;
    }
    // The extension starts at the first dot of the last path segment. For example,
    // ".../img/thumb.large.jpg" gives ".large.jpg", and a segment with no dot gives "". A URL with
    // no path segments makes get(-1) throw.
    Uri thumbnailUri = Uri.parse(thumbnail.url);
    List<String> segments = thumbnailUri.getPathSegments();
    String extension = segments.get(segments.size() - 1);
    int pos = extension.indexOf(".");
    extension = pos >= 0 ? extension.substring(pos) : "";

    String thumbnailDirectory = Thumbnail.getThumbnailCacheDir();
    if (thumbnailDirectory != null) {
      // Colons are stripped from the video id, and width comes before height. For example, id
      // "ab:cd" with width 320, height 180 and ".jpg" gives dir + "abcd_320_180.jpg".
      return thumbnailDirectory
          + vd.getVideoId().replaceAll(":", "")
          + "_"
          + thumbnail.width
          + "_"
          + thumbnail.height
          + extension;
    }
    return null;
  }

  /**
   * Returns the path to the app's cache dir for thumbnails
   *
   * @return the path to the app's cache dir for thumbnails, or null if there is no external cache
   *     dir
   */
  public static String getThumbnailCacheDir() {
    // getExternalCacheDir returns null when shared storage is unavailable, and callers then get
    // null.
    File cacheDir = ServiceBroker.getInstance().context.getExternalCacheDir();
    if (cacheDir != null) {
      // The trailing slash lets buildCachePath append the file name directly.
      String thumbnailDirectory = cacheDir.getAbsolutePath() + "/Incoming-media/thumbnails/";
      return thumbnailDirectory;
    }
    return null;
  }

  /**
   * Only url is written. After loadFrom on a default-constructed Thumbnail, height and width stay
   * 0.
   */
  @Override
  public final EncodedMap<String, Object> toEncodedMap() {
    EncodedMap<String, Object> map = new EncodedMap<String, Object>();

    map.put("url", url);

    return map;
  }

  @Override
  public final void loadFrom(Map<String, Object> map) {
    this.url = (String) map.get("url");
  }

  /** Compares two thumbnails by width */
  static class ThumbnailSizeComparator implements Comparator<Thumbnail> {
    /**
     * Orders by width ascending and ignores height, so thumbnails of equal width compare as 0.
     */
    @Override
    public int compare(Thumbnail t1, Thumbnail t2) {
      if (t1.width == t2.width) {
        return 0;
      } else if (t1.width < t2.width) {
        return -1;
      } else {
        return 1;
      }
    }
  }
}
