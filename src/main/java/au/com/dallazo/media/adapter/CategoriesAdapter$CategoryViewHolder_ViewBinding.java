/*
 * Binds the category label, thumbnail and preference selector views of a category cell holder;
 * each lookup is required, so a layout missing any of these ids fails as soon as the holder is
 * built.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CategoriesAdapter$CategoryViewHolder_ViewBinding implements Unbinder {
  private CategoriesAdapter.CategoryViewHolder target;

  public CategoriesAdapter$CategoryViewHolder_ViewBinding(CategoriesAdapter.CategoryViewHolder target, View source) {
    this.target = target;

    target.mCategoryLabel = Utils.findRequiredViewAsType(source, R.id.category_label, "field 'mCategoryLabel'", TextView.class);
    target.mThumbnail = Utils.findRequiredViewAsType(source, R.id.category_thumb, "field 'mThumbnail'", ImageView.class);
    target.mPrefSelector = Utils.findRequiredViewAsType(source, R.id.category_pref_selection, "field 'mPrefSelector'", ImageView.class);
  }

  @Override
  public void unbind() {
    CategoriesAdapter.CategoryViewHolder target = this.target;
    // Unbinding works once only: the target is nulled right after this check, so a repeat call
    // throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCategoryLabel = null;
    target.mThumbnail = null;
    target.mPrefSelector = null;
  }
}
