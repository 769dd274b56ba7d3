/*
 * Binds SignInWithEmailActivity's username and password fields and wires its login button and
 * forgot-password link to the matching handlers through debouncing click listeners. Lookups fail
 * at once if an id is missing or of the wrong type. unbind clears the fields, detaches both
 * listeners and throws if called twice.
 */
package au.com.dallazo.general.activity;

import android.view.View;
import android.widget.EditText;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SignInWithEmailActivity_ViewBinding implements Unbinder {
	private SignInWithEmailActivity target;

	private View loginButtonView;
	private View forgotPasswordView;

	public SignInWithEmailActivity_ViewBinding(SignInWithEmailActivity target, View source) {
		this.target = target;

		// The username field is bound from the signup_email id, the same id the sign-up screen
		// uses for its email field.
		target.etUsername = Utils.findRequiredViewAsType(source, R.id.signup_email, "field 'etUsername'", EditText.class);
		target.etPassword = Utils.findRequiredViewAsType(source, R.id.et_password, "field 'etPassword'", EditText.class);
		loginButtonView = Utils.findRequiredView(source, R.id.btn_login, "method 'onLoginClicked'");
		loginButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v) {
				target.onLoginClicked();
			}
		});
		forgotPasswordView = Utils.findRequiredView(source, R.id.tv_forgot_password, "method 'onForgotPasswordClicked'");
		forgotPasswordView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v) {
				target.onForgotPasswordClicked();
			}
		});
	}

	@Override
	public void unbind() {
		SignInWithEmailActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.etUsername = null;
		target.etPassword = null;

		// Detaching the listeners stops later taps from reaching a destroyed activity.
		loginButtonView.setOnClickListener(null);
		loginButtonView = null;
		forgotPasswordView.setOnClickListener(null);
		forgotPasswordView = null;
	}
}
