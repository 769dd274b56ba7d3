/*
 * Wraps a Category so it can travel in a Parcel: writeToParcel writes the category id and then its
 * string map, and the private parcel constructor reads them back in that same order to build a new
 * Category, so the two sequences must stay in step.
 */
package au.com.dallazo.media.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import au.com.dallazo.media.MediaUIUtils;
import au.com.dallazo.net.media.Category;

import java.util.Map;

public class CategoryParcelable implements Parcelable {
    public final Category category;

    public CategoryParcelable(final Category category) {
        this.category = category;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(category.getCategoryId());
        MediaUIUtils.writeStringMap(category.getCategoryValues(), dest);
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android finds this static CREATOR field by name when it rebuilds instances from a parcel.
     */
    public static final Creator<CategoryParcelable> CREATOR =
            new Creator<CategoryParcelable>() {
                @Override
                public CategoryParcelable createFromParcel(Parcel in) {
                    return new CategoryParcelable(in);
                }

                @Override
                public CategoryParcelable[] newArray(int size) {
                    return new CategoryParcelable[size];
                }
            };

    private CategoryParcelable(Parcel in) {
        int categoryId = in.readInt();
        Map<String, String> categoryValues = MediaUIUtils.readStringMap(in);
        category = new Category(categoryId, categoryValues);
    }
}
