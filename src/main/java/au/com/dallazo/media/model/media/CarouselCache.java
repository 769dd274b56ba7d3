/*
 * Caches carousels by string key in an LRU cache and keeps the list of per-channel video
 * carousels. setChannelCarousels stores that list and also caches each carousel under "channel:"
 * followed by its channel id.
 */
package au.com.dallazo.media.model.media;

import android.util.LruCache;

import au.com.dallazo.media.model.carousel.Carousel;
import au.com.dallazo.media.model.carousel.VideoCarousel;

import java.util.Collections;
import java.util.List;

public class CarouselCache {

    public List<VideoCarousel> channelCarousels = Collections.emptyList();
    /**
     * LruCache counts one unit per entry by default, so this cache holds at most 100 carousels and
     * evicts the least recently used one beyond that.
     */
    public final LruCache<String, Carousel> cache = new LruCache<>(1000 / 10);

    public final void put(String key, Carousel hit) {
        cache.put(key, hit);
    }

    public void putChannelCarousel(VideoCarousel carousel) {
        if(carousel.channel == null) {
            throw new IllegalArgumentException("Channel missing from channel carousel");
        }
        put("channel:" + carousel.channel.getChannelId(), carousel);
    }

    public final void setChannelCarousels(List<VideoCarousel> channelCarousels) {
        if(channelCarousels == null) {
            throw new IllegalArgumentException("Channel carousels must not be null");
        }
        this.channelCarousels = channelCarousels;
        for (VideoCarousel carousel : channelCarousels) {
            putChannelCarousel(carousel);
        }
    }
}
