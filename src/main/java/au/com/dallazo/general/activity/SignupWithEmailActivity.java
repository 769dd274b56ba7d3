/*
 * Email sign-up form. onNext checks the input in a fixed order: email format, every field
 * non-empty, password match, password strength and terms accepted. It stops at the first failure
 * and shows that failure's title and message in a dialog. Only when every check passes does it
 * send the email, names and password to the sign-up presenter. The result comes back as an Otto
 * SignUpMessage, and type 1 opens the media summary. ValidationResult carries each check's outcome
 * between the presenter's static validators and checkResult.
 */
package au.com.dallazo.general.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.dialog.OVOMessageDialog;
import au.com.dallazo.general.presenter.AbstractSignUpPresenter;
import au.com.dallazo.general.presenter.AuthPresenterFactory;
import au.com.dallazo.general.presenter.DialogDescriptor;
import au.com.dallazo.util.AppUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.squareup.otto.Subscribe;

import java.util.Arrays;

public class SignupWithEmailActivity extends BaseActivity {

	private static final String TAG = "SignupWithEmailActivity";
	@BindView(R.id.signup_first_name)
	EditText mFirstName;
	@BindView(R.id.signup_last_name)
	EditText mSecondName;
	@BindView(R.id.signup_email)
	EditText mEmail;
	@BindView(R.id.signup_password)
	EditText mPassword;
	@BindView(R.id.signup_repeat_password)
	EditText mPasswordConfirm;

	@BindView(R.id.signup_terms)
	CheckBox mTerms;
	@BindView(R.id.signup_marketing)
	CheckBox mMarketingOptIn;

	@BindView(R.id.signup_text)
	TextView mTermsText;

	@BindView(R.id.signup_next)
	View mNext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signup);
		ButterKnife.bind(this);
		setToolbarTitle(R.string.signup_title, false);
		// The terms string is parsed as HTML and given LinkMovementMethod so its links can be
		// tapped.
		mTermsText.setText(Html.fromHtml(getString(R.string.terms_and_privacy_policy)));
		mTermsText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	@OnClick
	public void onNext() {
		// The email check runs first, so a bad email is reported even when other fields are empty.
		ValidationResult validEmail = AbstractSignUpPresenter.validateEmail(getResources(), mEmail.getText().toString());
		if(!checkResult(validEmail))
			return;
		// Every field must be filled in
		for (EditText edit : Arrays.asList(mFirstName, mSecondName, mEmail, mPassword, mPasswordConfirm)) {
			boolean isValid = true;
			String message = getString(R.string.empty_field_message, edit.getHint());
			// A field fails when its text compares equal to its hint or is empty. The message
			// names the field by its hint, and the first failing field in list order ends onNext.
			if (edit.getHint().equals(edit.getText())) {
				showError("Empty Field", message);
				isValid = false;
			} else if (!TextUtils.isEmpty(edit.getText())) {
				isValid = true;
			} else {
				showError("Empty Field", message);
				isValid = false;
			}
			if (!isValid)
				return;
		}
		// Match is checked before strength, so mismatched passwords are reported even if the first
		// one is weak.
		ValidationResult validMatch = AbstractSignUpPresenter.validatePasswordMatch(getResources(), mPassword, mPasswordConfirm);
		if(!checkResult(validMatch))
			return;
		ValidationResult strongPassword = AbstractSignUpPresenter.validatePasswordStrength(getResources(), mPassword.getText().toString());
		if(!checkResult(strongPassword))
			return;
		ValidationResult terms = AbstractSignUpPresenter.validateTerms(getResources(), mTerms);
		if(!checkResult(terms))
			return;
		AbstractSignUpPresenter presenter = AuthPresenterFactory.getSignUpPresenter(ServiceLocator.getInstance(this));
		String email = mEmail.getText().toString();
		String firstName = mFirstName.getText().toString();
		String secondName = mSecondName.getText().toString();
		String password = mPassword.getText().toString();
		mPasswordConfirm.getText();
		mMarketingOptIn.isChecked();
		// Values are sent as typed, without the trimming the sign-in screen applies.
		presenter.signUp(email, firstName, secondName, password);

	}

	private boolean checkResult(ValidationResult valid) {
		// On failure this shows one dialog and returns false, so the caller stops at this check.
		if (!valid.valid) {
			showError(valid.title, valid.message);
			return false;
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		finish();
		return true;
	}

	private void showError(String title, String error) {
		DialogDescriptor descriptor = AbstractSignUpPresenter.buildErrorDialog(title,error);
		showDialog(descriptor);
	}

	private void showDialog(DialogDescriptor descriptor) {
		OVOMessageDialog dialog = OVOMessageDialog.create(this, descriptor, true, false);
		// OVOMessageDialog.create may return null, in which case no dialog is shown.
		if (dialog != null) {
			dialog.show(getSupportFragmentManager(), "signup");
		}
	}

	@Subscribe
	public void onSignUpMessage(AbstractSignUpPresenter.SignUpMessage message) {
		// The base class's handleMessage gets first look; only type 1 is acted on here.
		if (handleMessage(message))
			return;
		switch (message.type) {
			case 1:
				AppUtils.openMediaSummary(SignupWithEmailActivity.this);
				break;
		}
	}

	@Override
	public final BasePresenter getPresenter() {
		return AuthPresenterFactory.getSignUpPresenter(ServiceLocator.getInstance(this));
	}

	/**
	 * Outcome of one validation step. The private constructor means results come only from the
	 * three factories below, and checkResult reads the package-private fields.
	 */
	public static class ValidationResult {

		final boolean valid;
		final String title;
		final String message;

		private ValidationResult(boolean valid, String title, String message) {
			this.valid = valid;
			this.title = title;
			this.message = message;
		}

		public static ValidationResult ok() {
			// A success carries an empty title and message, which checkResult never shows.
			return new ValidationResult(true, "", "");
		}

		public static ValidationResult failure(String title, String message) {
			return new ValidationResult(false, title, message);
		}

		public static ValidationResult failureFromResources(Resources resources, int resTitleId, int resMessageId) {
			return new ValidationResult(false, resources.getString(resTitleId), resources.getString(resMessageId));
		}
	}
}
