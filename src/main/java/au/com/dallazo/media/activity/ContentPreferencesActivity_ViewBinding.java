/*
 * Binds ContentPreferencesActivity's carousel and attaches debounced click listeners for the close
 * and confirm buttons, keeping those views so unbind can detach them. unbind may run only once:
 * the first call clears the activity field, both listeners and the stored views, and a second call
 * finds target null and throws.
 */
package au.com.dallazo.media.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class ContentPreferencesActivity_ViewBinding implements Unbinder {
  private ContentPreferencesActivity target;

  private View closeButton;

  private View confirmButton;

  public ContentPreferencesActivity_ViewBinding(ContentPreferencesActivity target, View source) {
    this.target = target;

    target.mCategoryCarousel = Utils.findRequiredViewAsType(source, R.id.category_carousel, "field 'mCategoryCarousel'", RecyclerView.class);
    View view = Utils.findRequiredView(source, R.id.content_preferences_close, "method 'close'");
    closeButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.close();
      }
    });
    view = Utils.findRequiredView(source, R.id.confirm_content_preferences, "method 'confirmPrefs'");
    confirmButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.confirmPrefs();
      }
    });
  }

  @Override
  public void unbind() {
    // The target is read and nulled first, so a repeated call is caught before anything else is
    // touched.
    ContentPreferencesActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCategoryCarousel = null;
    closeButton.setOnClickListener(null);
    closeButton = null;
    confirmButton.setOnClickListener(null);
    confirmButton = null;
  }
}
