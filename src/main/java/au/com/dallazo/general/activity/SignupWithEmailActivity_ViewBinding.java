/*
 * Binds every view field of SignupWithEmailActivity and wires the next button to onNext through a
 * debouncing listener. Any missing id or wrong view type fails the lookup at once. unbind clears
 * all nine fields, detaches the listener and throws if run twice.
 */
package au.com.dallazo.general.activity;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.com.dallazo.android.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class SignupWithEmailActivity_ViewBinding implements Unbinder {
	private SignupWithEmailActivity target;

	private View nextButtonView;

	public SignupWithEmailActivity_ViewBinding(SignupWithEmailActivity target, View source) {
		this.target = target;

		target.mFirstName = Utils.findRequiredViewAsType(source, R.id.signup_first_name, "field 'mFirstName'", EditText.class);
		target.mSecondName = Utils.findRequiredViewAsType(source, R.id.signup_last_name, "field 'mSecondName'", EditText.class);
		target.mEmail = Utils.findRequiredViewAsType(source, R.id.signup_email, "field 'mEmail'", EditText.class);
		target.mPassword = Utils.findRequiredViewAsType(source, R.id.signup_password, "field 'mPassword'", EditText.class);
		target.mPasswordConfirm = Utils.findRequiredViewAsType(source, R.id.signup_repeat_password, "field 'mPasswordConfirm'", EditText.class);
		target.mTerms = Utils.findRequiredViewAsType(source, R.id.signup_terms, "field 'mTerms'", CheckBox.class);
		target.mMarketingOptIn = Utils.findRequiredViewAsType(source, R.id.signup_marketing, "field 'mMarketingOptIn'", CheckBox.class);
		target.mTermsText = Utils.findRequiredViewAsType(source, R.id.signup_text, "field 'mTermsText'", TextView.class);
		// The next view is both a field and the click target, so the lookup description names
		// both.
		target.mNext = Utils.findRequiredView(source, R.id.signup_next, "field 'mNext' and method 'onNext'");
		// A separate reference is kept because unbind sets target.mNext to null before it detaches
		// the listener.
		nextButtonView = target.mNext;
		nextButtonView.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public final void doClick(View v) {
				// The listener calls through the constructor's target parameter, so it keeps the
				// activity reachable until unbind removes it.
				target.onNext();
			}
		});
	}

	@Override
	public void unbind() {
		// The local copy lets the fields be cleared after the binding's own reference is dropped.
		SignupWithEmailActivity target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.mFirstName = null;
		target.mSecondName = null;
		target.mEmail = null;
		target.mPassword = null;
		target.mPasswordConfirm = null;
		target.mTerms = null;
		target.mMarketingOptIn = null;
		target.mTermsText = null;
		target.mNext = null;

		nextButtonView.setOnClickListener(null);
		nextButtonView = null;
	}
}
