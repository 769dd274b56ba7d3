/*
 * Shares sign-up plumbing with subclasses: posting SignUpMessage status and dialog messages on the
 * bus, turning a failed request into a user message, and static field validators that return
 * SignupWithEmailActivity.ValidationResult values. A subclass implements signUp and then calls
 * resetState on success or handleError on failure. handleError always finishes by logging a failed
 * sign_up analytics event. The validators read only the resources, text and checkbox passed to
 * them and touch no presenter state.
 */
package au.com.dallazo.general.presenter;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.CheckBox;
import android.widget.TextView;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.activity.SignupWithEmailActivity;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.ErrorHelper;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.regex.Pattern;

public abstract class AbstractSignUpPresenter extends BasePresenter<AbstractSignUpPresenter.SignUpMessage> {

    private static final String TAG = "AbstractSignUpPresenter";

    /**
     * @param serviceLocator The service locator containing common singletons.
     */
    public AbstractSignUpPresenter(final ServiceLocator serviceLocator) {
        // Only the bus is taken here; subclasses read their own services from the locator.
        super(serviceLocator.bus);
    }

    public abstract void signUp(final String email, final String firstName,
                                final String lastName, final String password);

    /**
     * Detaching does nothing, and final keeps subclasses from changing that.
     */
    @Override
    public final void onDetach() {
    }

    /**
     * Posts -2 and then 1 as two separate messages.
     */
    protected final void resetState() {
        postMessage(new SignUpMessage(-2));
        postMessage(new SignUpMessage(1));
    }

    /**
     * Posts -2 first, then converts the throwable with AppUtils.toErrorHelper and posts at most
     * one more message. A 400 with text gives a dialog, and a 400 without text or an unlisted code
     * gives -3 something_went_wrong. A 404 gives not_found and code 1 gives check_internet, while
     * 401 and 500 add nothing. The failure event hardcodes method email and source unknown.
     */
    protected final void handleError(Throwable throwable) {
        postMessage(new SignUpMessage(-2));
        ErrorHelper xfh = AppUtils.toErrorHelper(throwable);
        switch(xfh.errorCode) {
            case 400:
                if (!TextUtils.isEmpty(xfh.errorMessage)) {
                    // A title resource, a literal message and the OK button build a type 3 dialog.
                    DialogDescriptor descriptor = new DialogDescriptor.Builder()
                            .setTitleResId(R.string.sign_in)
                            .setMessage(xfh.errorMessage)
                            .useOkButton()
                            .setCancelable(true)
                            .build();
                    postMessage(new SignUpMessage(descriptor));
                } else {
                    postMessage(new SignUpMessage(-3, R.string.something_went_wrong));
                }
                break;
            case 401:
                break;
            case 404:
                postMessage(new SignUpMessage(-3, R.string.not_found));
                break;
            case 500:
                break;
            case 1:
                postMessage(new SignUpMessage(-3, R.string.check_internet));
                break;
            default:
                postMessage(new SignUpMessage(-3, R.string.something_went_wrong));
                break;
        }
        new AnalyticsEventBuilder("sign_up", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .setSuccess(false)
                .addString(FirebaseAnalytics.Param.METHOD, "email")
                .addString(FirebaseAnalytics.Param.SOURCE, "unknown")
                .log();
    }

    /**
     * A literal title and message with the OK button match build's type 4 branch. A null title or
     * message makes build throw IllegalArgumentException.
     */
    public static DialogDescriptor buildErrorDialog(String title, String message) {
        return new DialogDescriptor.Builder()
                .setTitle(title)
                .setMessage(message)
                .useOkButton()
                .setCancelable(true)
                .build();
    }

    /**
     * A message posted to the UI when the sign up state changes
     */
    public static final class SignUpMessage extends BaseMessage {

        public SignUpMessage(int status) {
            super(status);
        }

        public SignUpMessage(int status, int resId) {
            super(status, resId);
        }

        public SignUpMessage(DialogDescriptor descriptor) {
            super(descriptor);
        }

        /**
         * Prefixes the base class's text with the message type name.
         */
        @Override
        public String toString() {
            return "SignUpMessage{} - " + super.toString();
        }

    }

    /**
     * The whole string must match Patterns.EMAIL_ADDRESS; on failure both the title and the
     * message come from resources.
     */
    public static SignupWithEmailActivity.ValidationResult validateEmail(final Resources resources, final String emailAddress) {
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        if(!emailPattern.matcher(emailAddress).matches()){
            return SignupWithEmailActivity.ValidationResult.failureFromResources(resources,
                    R.string.invalid_email, R.string.email_message);
        }

        return SignupWithEmailActivity.ValidationResult.ok();
    }

    /**
     * Fails with the terms resources unless the box is checked at the moment of the call.
     */
    public static SignupWithEmailActivity.ValidationResult validateTerms(final Resources resources, final CheckBox termsBox) {
        if (!termsBox.isChecked()) {
            return SignupWithEmailActivity.ValidationResult.failureFromResources(resources,
                    R.string.terms_title, R.string.terms_message);
        }
        return SignupWithEmailActivity.ValidationResult.ok();
    }

    /**
     * Runs two stages. Under 6 characters fails with the literal title "Password Strength".
     * Otherwise the regex needs a digit, an uppercase letter, a lowercase letter and no
     * whitespace, and its {4,} bound is already met. For example "abcdef" passes the length check
     * but fails the regex and gets password_title, while "Abcde1" is ok.
     */
    public static SignupWithEmailActivity.ValidationResult validatePasswordStrength(final Resources resources, final String passwordValue) {
        String defaultTitle = "Password Strength";
        if(passwordValue.length() < 6){
            return SignupWithEmailActivity.ValidationResult.failure(defaultTitle,
                    resources.getString(R.string.password_strength_message));
        }
        Pattern passwordPattern = Pattern.compile("^(?=.*[0-9])"
                + "(?=.*[A-Z])(?=.*[a-z])(?=\\S+$).{4,}$");
        if(passwordPattern.matcher(passwordValue).matches()) {
            return SignupWithEmailActivity.ValidationResult.ok();
        }

        return SignupWithEmailActivity.ValidationResult.failureFromResources(resources,
                R.string.password_title, R.string.password_strength_message);
    }

    /**
     * TextUtils.equals compares the two texts by content, so two empty fields count as matching.
     */
    public static SignupWithEmailActivity.ValidationResult validatePasswordMatch(final Resources resources,
                                                                                 final TextView valueProperty,
                                                                                 final TextView confirmationField) {
        if (!TextUtils.equals(valueProperty.getText(), confirmationField.getText())) {
            return SignupWithEmailActivity.ValidationResult.failureFromResources(resources,
                    R.string.password_title, R.string.password_match_message);
        }
        return SignupWithEmailActivity.ValidationResult.ok();
    }

}
