/*
 * Holds one page of video items from a JSON response: the "data" array becomes the item list,
 * alongside the page's limit and offset.
 */
package au.com.dallazo.net.media;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class VideoResponseWrapper {
    @SerializedName("data") private List<VideoResponse> mVideos;
    @SerializedName("limit") private int mLimit;
    @SerializedName("offset") private int mOffset;

    public List<VideoResponse> getVideos() {
        return mVideos;
    }

    public int getLimit() {
        return mLimit;
    }

    public int getOffset() {
        return mOffset;
    }
}
