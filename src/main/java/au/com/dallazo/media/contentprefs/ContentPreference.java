/*
 * Holds one user preference for a media category: its id, whether it is selected, and a
 * package-visible display name. fromCategory copies the id and name from a Category and starts
 * unselected. The public no-argument constructor leaves every field at its default.
 */
package au.com.dallazo.media.contentprefs;

import au.com.dallazo.net.media.Category;

/**
 * A preference for a type of media category.
 */
public class ContentPreference {
    public ContentPreference() { }

    public int categoryId;
    public boolean selected;
    String displayName;

    private ContentPreference(int categoryId, String displayName) {
        this.categoryId = categoryId;
        this.displayName = displayName;
        this.selected = false;
    }

    public static ContentPreference fromCategory(Category category) {
        return new ContentPreference(category.getCategoryId(), category.getDisplayName());
    }

    @Override public String toString() {
        return "ContentPreference{" +
                "categoryId=" + categoryId +
                ", displayName='" + displayName + '\'' +
                ", selected=" + selected +
                '}';
    }
}
