/*
 * A category whose display text is stored per locale, read by Gson from either a value or a title
 * key. equals and hashCode compare only the id, so categories with the same id but different text
 * are equal in sets and as map keys. getDisplayName picks the text for the device's default locale
 * and falls back to US English.
 */
package au.com.dallazo.net.media;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

public class Category {

    @SerializedName("id")
    private int mCategoryId;

    /**
     * Keys are matched against Locale.toString output, such as en_US, in getDisplayName.
     */
    @SerializedName(value = "value", alternate = "title")
    private Map<String, String> mCategoryValues;

    @SerializedName(value = "idList")
    private int mCategoryListId;

    @Override
    public String toString() {
        return "Category{" +
                "mCategoryId=" + mCategoryId +
                ", displayName=" + getDisplayName() +
                '}';
    }

    public Category() {
    }

    public Category(int categoryId, Map<String, String> categoryValues) {
        mCategoryId = categoryId;
        mCategoryValues = categoryValues;

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Category category = (Category) o;

        if (mCategoryId == category.mCategoryId) return true;

        return false;
    }

    @Override
    public int hashCode() {
        return mCategoryId;
    }


    public int getCategoryId() {
        return mCategoryId;
    }

    public Map<String, String> getCategoryValues() {
        // The map is wrapped read-only; a category with no values makes this throw
        // NullPointerException, whereas getDisplayName returns "".
        return Collections.unmodifiableMap(mCategoryValues);
    }

    public String getDisplayName() {
        if (mCategoryValues == null) return "";

        String dislayValue;

        // On a device set to en_AU, a map with en_AU and en_US keys yields the en_AU text; if
        // neither key exists the result is null, not "".
        String locale = Locale.getDefault().toString();
        dislayValue = mCategoryValues.get(locale);
        if (dislayValue == null) {
            dislayValue = mCategoryValues.get(Locale.US.toString());
        }
        return dislayValue;
    }

}
