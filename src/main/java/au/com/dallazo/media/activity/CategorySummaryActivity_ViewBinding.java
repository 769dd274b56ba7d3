/*
 * Wires the category summary screen's view to its activity: after the parent binding runs, the
 * view with id vertical_carousels is looked up, cast to SwipeRefreshLayout and stored in
 * mSwipeRefreshLayout.
 */
package au.com.dallazo.media.activity;

import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.dallazo.android.R;

import butterknife.internal.Utils;

public class CategorySummaryActivity_ViewBinding extends CastActivity_ViewBinding {
  private CategorySummaryActivity target;

  public CategorySummaryActivity_ViewBinding(CategorySummaryActivity target, View source) {
    super(target, source);

    this.target = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.vertical_carousels, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }
}
