/*
 * Wraps a page of users from JSON: the "data" array becomes the user list, with "count" and
 * "offset" alongside it; toString leaves the list out.
 */
package au.com.dallazo.net.media;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MediaUserResponse {
    @SerializedName("count")
    private int mCount;
    @SerializedName("offset")
    private int mOffset;
    @SerializedName("data")
    private List<MediaUser> mUsers;

    public int getCount() {
        return mCount;
    }

    public int getOffset() {
        return mOffset;
    }

    public List<MediaUser> getUsers() {
        return mUsers;
    }

    @Override
    public String toString() {
        return "MediaUserResponse{" +
                "mCount=" + mCount +
                ", mOffset=" + mOffset +
                '}';
    }
}
