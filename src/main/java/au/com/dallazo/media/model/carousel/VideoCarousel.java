/*
 * Carousel of MediaItems whose type is passed in by the caller, tied to either a Channel or an
 * extras map depending on the constructor. The constructors turn a null list into an empty
 * immutable list with a count of 0. getTitle overrides the base labels and derives the title from
 * the channel name for types 0 and 9.
 */
package au.com.dallazo.media.model.carousel;

import android.text.TextUtils;

import au.com.dallazo.media.model.media.MediaItem;
import au.com.dallazo.net.media.Channel;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class VideoCarousel extends Carousel {

    public Channel channel;
    public List<MediaItem> items;
    public Map<String, Object> extras;

    public VideoCarousel(int type, Channel channel, List<MediaItem> items) {
        this(type, channel, null, items);
    }

    public VideoCarousel(int type, Channel channel, String title, List<MediaItem> items) {
        super(type, title, items == null ? 0 : items.size());
        this.items = items == null ? Collections.emptyList() : items;
        this.channel = channel;
    }

    /**
     * Uses type 0 with no channel, so this title must be non-empty; otherwise getTitle for type 0
     * needs a channel and throws.
     */
    public VideoCarousel(String title, List<MediaItem> items) {
        this(0, title, items, null);
    }

    public VideoCarousel(int type, String title, List<MediaItem> items, Map<String, Object> extras) {
        super(type, title, items == null ? 0 : items.size());
        this.items = items == null ? Collections.emptyList() : items;
        this.extras = extras;
    }

    public VideoCarousel() {
        this(2, (Channel) null, (String) null, (List<MediaItem>) null);
    }

    /**
     * Unlike the constructors, this stores a null list as null, with a count of 0.
     */
    public final void setItems(List<MediaItem> items) {
        int itemCount = items == null ? 0 : items.size();
        this.itemCount = itemCount;
        this.items = items;
    }

    /**
     * An empty title falls back to a label chosen by type. Types 0 and 9 get the upper-cased
     * channel name, types 1, 2, 3 and 5 get fixed text, and types 4, 6, 7 and 8 get an empty
     * string; any other type throws.
     */
    @Override
    public final String getTitle() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        String name = null;
        switch (type) {
            case 1:
                name = "TOP PICKS";
                break;
            case 0:
            case 9:
                // Types 0 and 9 need a channel; without one this throws NullPointerException
                // instead of returning a label.
                Objects.requireNonNull(channel);
                name = channel.getChannelName();
                if (name != null) {
                    name = name.toUpperCase();
                }
                break;
            case 2:
                name = "Sign In";
                break;
            case 3:
                name = "Account Info";
                break;
            case 5:
                name = "CHANNELS";
                break;
            case 4:
            case 6:
            case 7:
            case 8:
                break;
            default:
                throw new RuntimeException("not yet implemented");
        }
        if (name == null) {
            name = "";
        }
        return name;
    }

    @Override public String toString() {
        return "VideoCarousel{" +
                ", mChannel=" + channel +
                ", item count=" + (items == null ? 0 : items.size()) +
                ", mTitle='" + title + '\'' +
                '}';
    }
}
