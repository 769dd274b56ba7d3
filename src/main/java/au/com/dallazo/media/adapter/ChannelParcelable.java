/*
 * Carries a Channel through a Parcel so it can be passed between Android components. writeToParcel
 * writes the id, name, image map, type, access level and description in that order. The private
 * Parcel constructor reads them back in the same order and rebuilds the channel with
 * Channel.Builder. A Parcel has no field names, so both sequences must stay in step. CREATOR is
 * the hook Android uses to reach that constructor.
 */
package au.com.dallazo.media.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.net.media.Channel;
import au.com.dallazo.net.media.UserContentAccessLevel;
import au.com.dallazo.util.AppUtils;

import java.util.HashMap;
import java.util.Map;

public class ChannelParcelable implements Parcelable {

    public final Channel channel;

    public ChannelParcelable(Channel channel) {
        this.channel = channel;
    }

    private ChannelParcelable(final Parcel in) {
        final int channelId = in.readInt();
        final String channelName = in.readString();
        // The image map is read third because writeToParcel writes it right after the name.
        final Map<String, Map<String, String>> channelImages = readImages(in);
        final int channelType = in.readInt();
        final UserContentAccessLevel entitlementsAccessLevel = AppUtils.readAccessLevel(in);
        final String description = in.readString();

        this.channel = new Channel.Builder()
                .setChannelId(channelId)
                .setChannelName(channelName)
                .setDescription(description)
                .setImages(channelImages)
                .setType(channelType)
                .setAccessLevel(entitlementsAccessLevel)
                .build();
    }

    /**
     * Reads the count written first, then that many key and string-map pairs. A count of 0 yields
     * an empty map, and a repeated key keeps the last value read.
     */
    private static Map<String, Map<String, String>> readImages(Parcel in) {
        final Map<String, Map<String, String>> channelImages = new HashMap<>();

        final int numImages = in.readInt();

        for (int i = 0; i < numImages; i++) {
            final String key = in.readString();
            final Map<String, String> value = MediaUIUtils.readStringMap(in);

            channelImages.put(key, value);
        }
        return channelImages;
    }

    @Override
    public int describeContents() {
        // Nothing written here is a file descriptor, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(channel.getChannelId());
        dest.writeString(channel.getChannelName());

        final Map<String, Map<String, String>> channelImages = channel.getImages();
        // The size goes first so readImages knows how many key and map pairs to read back.
        dest.writeInt(channelImages.size());

        for (Map.Entry<String, Map<String, String>> entry : channelImages.entrySet()) {
            dest.writeString(entry.getKey());
            final Map<String, String> value = entry.getValue();

            MediaUIUtils.writeStringMap(value, dest);
        }

        dest.writeInt(channel.getChannelType());
        // Only the access state and the subscription flag are written, so the rebuilt access level
        // holds just those two values.
        AppUtils.writeAccessLevel(
                dest,
                channel.getEntitlementsAccessLevel().getAccessState(),
                channel.getEntitlementsAccessLevel().hasSubscription()
        );
        dest.writeString(channel.getDescription());
    }

    public static final Creator<ChannelParcelable> CREATOR = new Creator<ChannelParcelable>() {
        @Override
        public ChannelParcelable createFromParcel(Parcel in) {
            return new ChannelParcelable(in);
        }

        @Override
        public ChannelParcelable[] newArray(int size) {
            return new ChannelParcelable[size];
        }
    };
}
