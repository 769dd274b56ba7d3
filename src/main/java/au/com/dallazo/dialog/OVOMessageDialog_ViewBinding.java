/*
 * Attaches debouncing click listeners that connect OVOMessageDialog's tv_action to onOkClicked and
 * tv_action_dismiss to onCancelClicked. findRequiredView throws if either id is missing from the
 * source view, and unbind removes both listeners again.
 */
package au.com.dallazo.dialog;

import android.view.View;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class OVOMessageDialog_ViewBinding implements Unbinder {
  private OVOMessageDialog target;

  private View viewAction;

  private View viewActionDismiss;

  public OVOMessageDialog_ViewBinding(final OVOMessageDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tv_action, "method 'onOkClicked'");
    viewAction = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onOkClicked();
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_action_dismiss, "method 'onCancelClicked'");
    viewActionDismiss = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onCancelClicked();
      }
    });
  }

  @Override
  public void unbind() {
    // unbind can run only once: target is null after the first call, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    viewAction.setOnClickListener(null);
    viewAction = null;
    viewActionDismiss.setOnClickListener(null);
    viewActionDismiss = null;
  }
}
