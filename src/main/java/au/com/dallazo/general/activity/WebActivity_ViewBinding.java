/*
 * Binds WebActivity's web view, progress bar and toolbar title fields to views found by ID in a
 * source view, and nulls them again in unbind.
 */
package au.com.dallazo.general.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class WebActivity_ViewBinding implements Unbinder {
  private WebActivity target;

  public WebActivity_ViewBinding(WebActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the ID is missing or has another view type; the quoted
    // field name goes into that error.
    target.webView = Utils.findRequiredViewAsType(source, R.id.web_view, "field 'webView'", WebView.class);
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.progress_bar_completed, "field 'progressBar'", ProgressBar.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_toolbar_title, "field 'tvTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    WebActivity target = this.target;
    // A binding can be cleared only once; a second unbind finds the target already null and
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.webView = null;
    target.progressBar = null;
    target.tvTitle = null;
  }
}
