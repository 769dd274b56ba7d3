/*
 * Type 7 carousel titled PODCASTS over a channel list; a null list gives a count of 0 and is
 * stored as null.
 */
package au.com.dallazo.media.model.carousel;

import au.com.dallazo.net.media.Channel;

import java.util.List;

public class PodcastChannelsCarousel extends Carousel {

    public final List<Channel> channels;

    public PodcastChannelsCarousel(List<Channel> channelItems) {
        super(7, "PODCASTS", channelItems == null ? 0 : channelItems.size());
        channels = channelItems;
    }

}
