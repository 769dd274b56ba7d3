/*
 * Holds a named list of categories that Gson reads from a response. Its adapter factory replaces
 * the parsed tree with the response's data member before the fields are mapped, so id, name,
 * description and entries are read from inside data. getCategories returns an empty list instead
 * of null when entries was absent.
 */
package au.com.dallazo.net.media;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class CategoriesWrapper {

    @SerializedName("id")
    private int mCategoryListId;

    @SerializedName("name")
    private String mCategoryListName;

    @SerializedName("description")
    private String mCategoryListDescription;

    @SerializedName(value = "entries")
    private List<Category> mCategories;

    /**
     * An absent entries key leaves the field null, and callers then get the shared immutable empty
     * list.
     */
    public List<Category> getCategories() {
        return mCategories == null ? Collections.emptyList() : mCategories;
    }

    @Override
    public String toString() {
        return "CategoriesWrapper{" +
                "mCategoryListId=" + mCategoryListId +
                ", mCategoryListName='" + mCategoryListName + '\'' +
                ", mCategoryListDescription='" + mCategoryListDescription + '\'' +
                ", mCategories=" + mCategories +
                '}';
    }

    /**
     * Through CustomizedTypeAdapterFactory, the adapter for CategoriesWrapper parses the raw JSON
     * tree, passes it through afterRead, and only then maps it onto the fields.
     */
    public static class CategoriesWrapperTypeAdapterFactory extends CustomizedTypeAdapterFactory<CategoriesWrapper> {

        public CategoriesWrapperTypeAdapterFactory() {
            super(CategoriesWrapper.class);
        }

        @Override
        protected void beforeWrite(CategoriesWrapper source, JsonElement toSerialize) {
            super.beforeWrite(source, toSerialize);
        }

        @Override
        protected JsonElement afterRead(JsonElement deserialized) {
            // A root that is not an object throws IllegalStateException, which the base adapter
            // turns into a null result; a missing data key makes get return null.
            return deserialized.getAsJsonObject().get("data");
        }

    }
}
