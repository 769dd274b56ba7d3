/*
 * Finds the tv_username TextView in a header row's view and assigns it to NavHeaderVH; unbind
 * clears that field and the binding's own target.
 */
package au.com.dallazo.general.adapter;

import android.view.View;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public final class NavigationAdapter$NavHeaderVH_ViewBinding implements Unbinder {
  private NavigationAdapter.NavHeaderVH target;

  public NavigationAdapter$NavHeaderVH_ViewBinding(NavigationAdapter.NavHeaderVH target,
      View source) {
    this.target = target;

    target.tvUsername = Utils.findRequiredViewAsType(source, R.id.tv_username, "field 'tvUsername'", TextView.class);
  }

  @Override
  public void unbind() {
    NavigationAdapter.NavHeaderVH target = this.target;
    // Nulling target before the field makes a second unbind throw, so each binding unbinds once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvUsername = null;
  }
}
