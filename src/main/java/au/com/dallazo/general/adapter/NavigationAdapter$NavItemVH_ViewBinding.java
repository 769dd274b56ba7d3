/*
 * Connects a navigation row holder to its left icon, label and right icon views by ID; unbind
 * drops the target first and then nulls each view field.
 */
package au.com.dallazo.general.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class NavigationAdapter$NavItemVH_ViewBinding implements Unbinder {
  private NavigationAdapter.NavItemVH target;

  public NavigationAdapter$NavItemVH_ViewBinding(NavigationAdapter.NavItemVH target, View source) {
    this.target = target;

    // Each lookup throws if its view is missing or of another type, so the row layout must hold
    // all three IDs.
    target.mLeftNavIcon = Utils.findRequiredViewAsType(source, R.id.left_nav_icon, "field 'mLeftNavIcon'", ImageView.class);
    target.mMenuItemLabel = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'mMenuItemLabel'", TextView.class);
    target.mRightNavIcon = Utils.findRequiredViewAsType(source, R.id.right_nav_icon, "field 'mRightNavIcon'", ImageView.class);
  }

  @Override
  public void unbind() {
    NavigationAdapter.NavItemVH target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLeftNavIcon = null;
    target.mMenuItemLabel = null;
    target.mRightNavIcon = null;
  }
}
