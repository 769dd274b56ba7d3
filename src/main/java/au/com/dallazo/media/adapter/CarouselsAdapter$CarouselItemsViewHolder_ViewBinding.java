/*
 * Binds the three views of a horizontal carousel row holder to their layout ids when built, and
 * clears them again on unbind.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CarouselsAdapter$CarouselItemsViewHolder_ViewBinding implements Unbinder {
  private CarouselsAdapter.CarouselItemsViewHolder target;

  public CarouselsAdapter$CarouselItemsViewHolder_ViewBinding(CarouselsAdapter.CarouselItemsViewHolder target,
      View source) {
    this.target = target;

    target.mHorizontalCarouselRecyclerView = Utils.findRequiredViewAsType(source, R.id.package_list, "field 'mHorizontalCarouselRecyclerView'", RecyclerView.class);
    target.mCarouselTitle = Utils.findRequiredViewAsType(source, R.id.carousel_title, "field 'mCarouselTitle'", TextView.class);
    // Only the underline uses an optional lookup, so this field may be null for layouts without
    // that id.
    target.mTitleUnderline = source.findViewById(R.id.carousel_title_underline);
  }

  @Override
  public void unbind() {
    CarouselsAdapter.CarouselItemsViewHolder target = this.target;
    // A second unbind fails fast here because the first call nulls the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHorizontalCarouselRecyclerView = null;
    target.mCarouselTitle = null;
    target.mTitleUnderline = null;
  }
}
