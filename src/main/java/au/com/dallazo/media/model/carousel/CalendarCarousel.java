/*
 * Builds a type 10 carousel from MediaItem and Channel pairs. It keeps only the MediaItem of each
 * pair, in order, and drops the Channel. The item count is the number of pairs. It also carries a
 * visibility flag and the Category it belongs to.
 */
package au.com.dallazo.media.model.carousel;

import android.util.Pair;

import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Category;
import au.com.dallazo.net.media.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * CalendarCarousel holds the MediaItems taken from a list of MediaItem / Channel pairs.
 */
public class CalendarCarousel extends Carousel {
    public final List<MediaItem> items;
    public boolean visible;
    public Category category;

    public CalendarCarousel(String title, Category category, List<Pair<MediaItem, Channel>> mediaItems , Boolean visible) {
        super(10, title, mediaItems.size());
        this.items = new ArrayList<>();

        for(Pair<MediaItem, Channel> mediaItem : mediaItems) {
            this.items.add(mediaItem.first);
        }
        // The Boolean argument is unboxed here, so passing null throws NullPointerException.
        this.visible = visible;
        this.category = category;
    }
}
