/*
 * Type 4 carousel over categories paired with preferences. The count is taken from the list size
 * once, and the list is kept by reference, so later edits to the list do not change the count.
 */
package au.com.dallazo.media.model.carousel;

import au.com.dallazo.media.contentprefs.CategoryWithPreference;

import java.util.List;

public class CategoryCarousel extends Carousel {

    public List<CategoryWithPreference> categories;

    public CategoryCarousel (String title, List<CategoryWithPreference> mediaItems) {
        super(4, title, mediaItems.size());
        categories = mediaItems;
    }

    @Override public String toString() {
        return "CategoryCarousel{" +
                "mTitle='" + title + '\'' +
                ", mItemCount=" + itemCount +
                '}';
    }
}
