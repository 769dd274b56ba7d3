/*
 * Type 5 carousel titled CHANNELS over a list of channels; a null list gives a count of 0.
 */
package au.com.dallazo.media.model.carousel;

import au.com.dallazo.net.media.Channel;

import java.util.List;

public class ChannelListCarousel extends Carousel {
    private static final String TAG = "ChannelListCarousel";

    public final List<Channel> channels;

    public ChannelListCarousel(List<Channel> channelItems) {
        super(5, "CHANNELS", channelItems == null ? 0 : channelItems.size());
        channels = channelItems;
    }

    /**
     * Returns the first index whose channel id matches, or 0 when none does, so a missing id looks
     * the same as the first position. For channel ids [7, 3] and an argument of 3, the result is
     * 1.
     */
    public final int indexOfChannel(int channelId) {
        int position = 0;
        for (int i = 0; i < channels.size(); i++) {
            if (channelId == channels.get(i).getChannelId()) {
                position = i;
                break;
            }
        }
        return position;
    }

    @Override public String toString() {
        return "ChannelListCarousel{" +
                "mTitle='" + title + '\'' +
                ", mItemCount=" + itemCount +
                '}';
    }
}
