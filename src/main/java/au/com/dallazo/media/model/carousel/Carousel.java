/*
 * Base model for a carousel row, made of an int type, an optional title and an item count that
 * subclasses set through the constructor. Static layoutForType picks a layout resource per type,
 * and getTitle prefers the stored title.
 */
package au.com.dallazo.media.model.carousel;

import android.text.TextUtils;

import au.com.dallazo.android.R;

public class Carousel {

    public final int type;

    protected int itemCount;
    protected final String title;

    public Carousel(int type, String title, int itemCount) {
        this.type = type;
        this.title = title;
        this.itemCount = itemCount;
    }

    /**
     * Types 0, 6, 8 and 9 share the standard item layout, and 1 and 7 have their own. Every other
     * value, including 2 to 5 and 10, throws IllegalArgumentException.
     */
    public static int layoutForType(int type) {
        switch(type) {
            case 1:
                return R.layout.hero_carousel_item;
            case 0:
            case 6:
            case 8:
            case 9:
                return R.layout.carousel_item;
            case 7:
                return R.layout.podcast_carousel_item;
            case 2:
            case 3:
            case 4:
            case 5:
            case 10:
                throw new IllegalArgumentException("Unsupported carousel type: " + type);
            default:
                throw new IllegalArgumentException("Unsupported carousel type: " + type);
        }
    }

    /**
     * A null or empty title falls through to a fixed label per type. Types 0 and 8 throw, since
     * their title must come from VideoCarousel's override, and type 9, type 10 and any unlisted
     * value throw as well.
     */
    public String getTitle() {
        if (!TextUtils.isEmpty(title)) {
            return title;
        }
        switch (type) {
            case 0:
                throw new RuntimeException("Requires getTitle() from VideoCarousel");
            case 1:
                return "TOP PICKS";
            case 2:
                return "Sign In";
            case 3:
                return "Account Info";
            case 4:
                return "WHAT'S YOUR GAME?";
            case 5:
                return "CHANNELS";
            case 6:
                return "SPORTS NEWS";
            case 7:
                return "PODCASTS";
            case 8:
                throw new RuntimeException("Requires getTitle() from VideoCarousel");
            default:
                throw new RuntimeException("not yet implmented");
        }
    }

    public final int getItemCount() {
        return itemCount;
    }
}
