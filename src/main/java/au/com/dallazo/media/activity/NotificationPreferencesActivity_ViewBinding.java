/*
 * Routes clicks on the close view to NotificationPreferencesActivity.close through a debouncing
 * listener, and unbind removes that listener again.
 */
package au.com.dallazo.media.activity;

import android.view.View;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class NotificationPreferencesActivity_ViewBinding implements Unbinder {
  private au.com.dallazo.media.activity.NotificationPreferencesActivity activity;

  private View closeView;

  /**
   * findRequiredView throws when the layout has no notifications_preferences_close view, so the
   * problem shows at bind time instead of on a click.
   */
  public NotificationPreferencesActivity_ViewBinding(final au.com.dallazo.media.activity.NotificationPreferencesActivity activity, View source) {
    this.activity = activity;

    View view;
    view = Utils.findRequiredView(source, R.id.notifications_preferences_close, "method 'close'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        activity.close();
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, because the first one cleared the activity reference.
    if (this.activity == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.activity = null;

    closeView.setOnClickListener(null);
    closeView = null;
  }
}
