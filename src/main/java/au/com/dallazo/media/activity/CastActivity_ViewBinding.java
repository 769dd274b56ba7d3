/*
 * Binds CastActivity's media route button from source and clears it again on unbind. unbind drops
 * the target reference first, so a second call throws IllegalStateException.
 */
package au.com.dallazo.media.activity;

import android.view.View;

import au.com.dallazo.android.R;
import au.com.dallazo.media.player.InterceptableMediaRouteButton;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class CastActivity_ViewBinding implements Unbinder {
  private CastActivity target;

  public CastActivity_ViewBinding(CastActivity target, View source) {
    this.target = target;

    target.mMediaRouteButton = Utils.findRequiredViewAsType(source, R.id.media_route_button, "field 'mMediaRouteButton'", InterceptableMediaRouteButton.class);
  }

  @Override
  public void unbind() {
    CastActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMediaRouteButton = null;
  }
}
