/*
 * Binds the sign-in prompt holder's message and button views and routes button taps to onSignIn
 * through a debouncing listener, so rapid taps call it once; unbind removes the listener and
 * clears the fields.
 */
package au.com.dallazo.media.adapter;

import android.view.View;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class CarouselsAdapter$SigninPromptViewHolder_ViewBinding implements Unbinder {
  private CarouselsAdapter.SigninPromptViewHolder target;

  private View signInButtonView;

  public CarouselsAdapter$SigninPromptViewHolder_ViewBinding(final CarouselsAdapter.SigninPromptViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.mSignInMessage = Utils.findRequiredViewAsType(source, R.id.media_summary_sign_in_message, "field 'mSignInMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.media_summary_signin, "field 'mSignInButton' and method 'onSignIn'");
    target.mSignInButton = Utils.castView(view, R.id.media_summary_signin, "field 'mSignInButton'", TextView.class);
    // The raw button view is kept so unbind can still remove its click listener after the target's
    // fields are nulled.
    signInButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public final void doClick(View v) {
        target.onSignIn();
      }
    });
  }

  @Override
  public void unbind() {
    CarouselsAdapter.SigninPromptViewHolder target = this.target;
    // Calling unbind twice throws, since the target reference is cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSignInMessage = null;
    target.mSignInButton = null;

    signInButtonView.setOnClickListener(null);
    signInButtonView = null;
  }
}
