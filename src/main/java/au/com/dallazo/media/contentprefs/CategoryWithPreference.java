/*
 * Pairs a Category with the user's ContentPreference for it, and builds an unselected preference
 * from the category when null is passed.
 */
package au.com.dallazo.media.contentprefs;

import au.com.dallazo.net.media.Category;

public class CategoryWithPreference {
    public final Category category;
    public final ContentPreference preference;

    public CategoryWithPreference(Category category, ContentPreference preference) {
        this.category = category;
        if (preference == null) preference = ContentPreference.fromCategory(category);
        this.preference = preference;
        // Writes into the passed preference object itself, so its display name follows the
        // category even when the caller supplied the preference.
        preference.displayName = category.getDisplayName();
    }

    public Category getCategory() {
        return category;
    }

    public boolean isSelected() {
        return preference.selected;
    }

    @Override public String toString() {
        return "CategoryWithPreference{" +
                "mPreference=" + preference +
                '}';
    }
}
