/*
 * Read-only contract for a video's id, timestamp, URL, display name, title, duration in seconds
 * and thumbnail.
 */
package com.sytatec.pvnsdkimpl;

import android.graphics.Bitmap;

public interface VideoDescriptor {
    String getId();

    long getTimestamp();

    String getUrl();

    String getDisplayName();

    int getDurationSeconds();

    Bitmap getThumbnail();

    String getTitle();

}
