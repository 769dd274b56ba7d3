/*
 * Fills the five MediaSummaryActivity view fields from a source view after the Cast base binding
 * has run. findRequiredViewAsType throws as soon as an id is missing or its view has the wrong
 * type, so a layout mismatch fails at bind time. The activity reference is kept in a field.
 */
package au.com.dallazo.media.activity;

import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import au.com.dallazo.android.R;
import au.com.dallazo.media.player.InterceptableMediaRouteButton;

import butterknife.internal.Utils;

public class MediaSummaryActivity_ViewBinding extends CastActivity_ViewBinding {
  private au.com.dallazo.media.activity.MediaSummaryActivity activity;

  public MediaSummaryActivity_ViewBinding(au.com.dallazo.media.activity.MediaSummaryActivity activity, View source) {
    // The superclass binding runs first, so the base activity's bindings are in place before these
    // fields are set.
    super(activity, source);

    this.activity = activity;

    activity.rvNavView = Utils.findRequiredViewAsType(source, R.id.rv_nav_view, "field 'rvNavView'", RecyclerView.class);
    activity.drawer = Utils.findRequiredViewAsType(source, R.id.drawer_layout, "field 'drawer'", DrawerLayout.class);
    activity.mMenuVersion = Utils.findRequiredViewAsType(source, R.id.menu_version, "field 'mMenuVersion'", TextView.class);
    activity.mMediaRouteButton = Utils.findRequiredViewAsType(source, R.id.media_route_button, "field 'mMediaRouteButton'", InterceptableMediaRouteButton.class);
    // The SwipeRefreshLayout comes from the vertical_carousels id, even though the field is named
    // mSwipeRefreshLayout.
    activity.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.vertical_carousels, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }
}
