/*
 * Connects AuthenticationActivity's three click handlers to views in its layout and removes them
 * again on unbind. The constructor looks up each view by id, failing if it is absent, and sets a
 * debouncing listener that calls the matching method. unbind may run only once.
 */
package au.com.dallazo.general.activity;

import android.view.View;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AuthenticationActivity_ViewBinding implements Unbinder {
	private AuthenticationActivity target;

	private View signInView;
	private View createAccountView;
	private View socialAuthHintView;

	public AuthenticationActivity_ViewBinding(AuthenticationActivity target, View source) {
		this.target = target;

		signInView = Utils.findRequiredView(source, R.id.sign_in, "method 'onSignInClicked'");
		signInView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v) {
				// The listeners hold the constructor's target parameter, not the field, so
				// clearing them in unbind is what lets go of the activity.
				target.onSignInClicked();
			}
		});
		createAccountView = Utils.findRequiredView(source, R.id.auth_create_account, "method 'onCreateAccountClicked'");
		createAccountView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v) {
				target.onCreateAccountClicked();
			}
		});
		socialAuthHintView = Utils.findRequiredView(source, R.id.social_auth_hint, "method 'onSocialAuthHintClicked'");
		socialAuthHintView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v) {
				target.onSocialAuthHintClicked();
			}
		});
	}

	@Override
	public void unbind() {
		// A second unbind throws, since target is already null.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		target = null;

		signInView.setOnClickListener(null);
		signInView = null;
		createAccountView.setOnClickListener(null);
		createAccountView = null;
		socialAuthHintView.setOnClickListener(null);
		socialAuthHintView = null;
	}
}
