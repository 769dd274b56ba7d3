/*
 * Wires a package list row's title, subtitle and buy views into the view holder's fields by
 * looking each one up by id in the row view. unbind clears those fields again.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class PackageListAdapter$PackageListItemViewHolder_ViewBinding implements Unbinder {
  private PackageListAdapter.PackageListItemViewHolder target;

  public PackageListAdapter$PackageListItemViewHolder_ViewBinding(
      PackageListAdapter.PackageListItemViewHolder target, View source) {
    this.target = target;

    // Each lookup is required, so construction throws if the row layout lacks one of these ids or
    // holds a view of another type.
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.product_package_title, "field 'mTitle'", TextView.class);
    target.mSubTitle = Utils.findRequiredViewAsType(source, R.id.product_package_subtitle, "field 'mSubTitle'", TextView.class);
    target.mBuyButton = Utils.findRequiredViewAsType(source, R.id.product_package_buy, "field 'mBuyButton'", TextView.class);
  }

  @Override
  public void unbind() {
    PackageListAdapter.PackageListItemViewHolder target = this.target;
    if (target == null) {
      return;
    }
    // Clearing target first means a later unbind call stops at the null check and does not touch
    // the holder.
    this.target = null;

    target.mTitle = null;
    target.mSubTitle = null;
    target.mBuyButton = null;
  }
}
