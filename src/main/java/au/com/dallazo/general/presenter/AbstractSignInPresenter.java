/*
 * Validates sign-in input, posts SignInMessage status and dialog messages to the bus and, once a
 * subclass has logged in, records the session and trades it for a Firebase Auth login. signIn
 * checks the email and password, then hands off to the subclass's doSignIn. The subclass reports
 * back through handleError, showPasswordResetDialog, resetState or the static storeSession.
 * storeSession writes the user id and token to shared preferences and tags analytics and
 * Crashlytics. It then calls a cloud function whose result flows through extractTokenResult and
 * handleCustomTokenTask into signInWithCustomToken, and failures in that chain are only logged as
 * ovo_error analytics events, never posted to the UI.
 */
package au.com.dallazo.general.presenter;

import android.content.SharedPreferences;
import android.text.TextUtils;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.firebase.OvoFirebaseMessagingService;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.ErrorHelper;
import au.com.dallazo.util.SharedPrefManager;

import co.valnoren.pvnsdk.Sourse;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.FirebaseFunctionsException;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSignInPresenter extends BasePresenter<AbstractSignInPresenter.SignInMessage> {

    private static final String TAG = "AbstractSignInPresenter";

    protected final SharedPrefManager prefManager;
    /**
     * Reached by storeSession through the sign-in singleton, so sessions started from sign-up use
     * this same functions client.
     */
    protected final FirebaseFunctions functions;

    /**
     * Receives the custom token in handleCustomTokenTask.
     */
    protected final FirebaseAuth auth = FirebaseAuth.getInstance();

    /**
     * Takes only the bus, functions client and preference manager from the locator; subclasses
     * read any other services themselves.
     */
    public AbstractSignInPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator.bus);
        functions = serviceLocator.functions;
        prefManager = serviceLocator.prefManager;
    }

    /**
     * A message posted to the UI when the sign in state changes
     */
    public static final class SignInMessage extends BaseMessage {

        SignInMessage(int status) {
            super(status);
        }

        SignInMessage(int status, int resId) {
            super(status, resId);
        }

        /**
         * Carries a dialog instead of a status and string resource.
         */
        SignInMessage(DialogDescriptor descriptor) {
            super(descriptor);
        }

    }

    /**
     * Called only after signIn has validated the input and posted the -1 progress message;
     * GlueSignInPresenter reports its outcome through storeSession, resetState,
     * showPasswordResetDialog or handleError.
     */
    protected abstract void doSignIn(final String email, final String password, final String source);

    /**
     * The email is checked first, so when both inputs are bad only invalid_email is posted.
     * TextUtils.isEmpty treats a null and an empty password alike, and both failures post -3 and
     * stop before doSignIn.
     */
    public final void signIn(final String email, final String password, final String source) {
        if (!AppUtils.isValidEmail(email)) {
            postMessage(new SignInMessage(-3, R.string.invalid_email));
        } else if (TextUtils.isEmpty(password)) {
            postMessage(new SignInMessage(-3, R.string.invalid_password));
        } else {
            // The progress message is posted before doSignIn, so the UI receives it ahead of any
            // asynchronous result.
            postMessage(new SignInMessage(-1, R.string.logging_in));
            doSignIn(email, password, source);
        }
    }

    /**
     * Static so sign-up can call it too. It fetches the sign-in singleton from
     * AuthPresenterFactory for its functions client and completion handler. The user id is stored
     * as its decimal string (for example 42 becomes "42") under one preference key and the token
     * under another, each with its own apply().
     */
    static void storeSession(String method, String source, SharedPrefManager prefManager, FirebaseAnalytics analytics,
                                     String token, int userId) {
        String userIdAsString = String.valueOf(userId);

        SharedPreferences.Editor editor = prefManager.preferences.edit();
        editor.putString("5b70a46c-3fb5-48ff-9dcb-e8a83826e34c", userIdAsString);
        editor.apply();

        // The same user id string tags analytics, Crashlytics and Sourse.sendSessionEvent before a
        // successful LOGIN event is logged with the caller's method and source.
        analytics.setUserId(String.valueOf(userId));
        FirebaseCrashlytics.getInstance().setUserId(String.valueOf(userId));
        Sourse.sendSessionEvent(String.valueOf(userId));
        logLoginEvent(method, true, source);

        editor = prefManager.preferences.edit();
        editor.putString("7f2819ca-b75a-4b85-8fc6-3e77cadd4abb", token);
        editor.apply();

        OvoFirebaseMessagingService.refreshFcmToken();

        // Uses ServiceLocator.requireInstance rather than a parameter. handleCustomTokenTask is
        // bound to this singleton, so its auth field performs the Firebase sign-in.
        AbstractSignInPresenter signInPresenter = AuthPresenterFactory.getSignInPresenter(ServiceLocator.requireInstance());
        Map<String, Object> params = new HashMap<>();
        params.put("boomUserId", userId);
        params.put("token", token);
        // Sends boomUserId and token to the callable. continueWith turns the result into a Map,
        // and the completion listener runs whether or not that step succeeded.
        signInPresenter.functions
                .getHttpsCallable("getFirebaseCustomTokenWithBoomToken")
                .call(params)
                .continueWith(AbstractSignInPresenter::extractTokenResult)
                .addOnCompleteListener(signInPresenter::handleCustomTokenTask);
    }

    /**
     * getResult throws when the callable failed, which fails the continuation task so
     * handleCustomTokenTask takes its failure branch. On success the data is cast to a raw Map,
     * and a payload that is not a map throws ClassCastException here.
     */
    private static Map extractTokenResult(Task<HttpsCallableResult> httpsCallableResultTask) throws Exception {
        HttpsCallableResult result = httpsCallableResultTask.getResult();
        return (Map)result.getData();
    }

    /**
     * Any failure ends quietly with an ovo_error event under custom_token. The text becomes "code:
     * message" only for a FirebaseFunctionsException and stays generic otherwise. A null map, or
     * one without a token key, is logged the same way; the token value is cast to String before
     * signInWithCustomToken.
     */
    private void handleCustomTokenTask(Task<Map> getTokenTask) {
        if (!getTokenTask.isSuccessful()) {
            String errorMessage = "Custom token cloud function failure";
            Exception exception = getTokenTask.getException();
            if (exception instanceof FirebaseFunctionsException) {
                FirebaseFunctionsException fex = (FirebaseFunctionsException)exception;
                errorMessage = fex.getCode() + ": " + fex.getMessage();
            }
            new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addError("custom_token", errorMessage, exception).log();
            return;
        }
        Map result = getTokenTask.getResult();
        if (result == null || !result.containsKey("token")) {
            new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .addError("custom_token", "Token missing from cloud function result", null).log();
            return;
        }
        String token = (String)result.get("token");
        // Sign in with the new custom token
        auth.signInWithCustomToken(token)
                .addOnSuccessListener(AbstractSignInPresenter::logSignInResult)
                .addOnFailureListener(AbstractSignInPresenter::logSignInFailure);
    }

    private static void logSignInResult(AuthResult authResult) {
        new StringBuilder("Sign in result: ").append(authResult);
    }

    /**
     * A failed signInWithCustomToken is only logged as an ovo_error event and nothing reaches the
     * UI.
     */
    private static void logSignInFailure(Exception e) {
        new AnalyticsEventBuilder("ovo_error", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .addError("custom_token", "Sign in failure", e).log();
    }

    /**
     * Logs the standard Firebase LOGIN event with a success flag, method and source; it is used
     * for both outcomes.
     */
    protected static void logLoginEvent(String method, boolean success, String source) {
        new AnalyticsEventBuilder(FirebaseAnalytics.Event.LOGIN, FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .setSuccess(success)
                .addString(FirebaseAnalytics.Param.METHOD, method)
                .addString(FirebaseAnalytics.Param.SOURCE, source)
                .log();
    }

    /**
     * Maps the error code to one posted message. A 400 shows the server text in a dialog when it
     * has any, a 401 shows a fixed credentials dialog, a 404 posts not_found and code 1 posts
     * check_internet. A 500 or any other code posts something_went_wrong with -3. Nothing else is
     * posted, so callers end the progress state themselves first.
     */
    protected final void handleError(ErrorHelper xfh) {
        switch(xfh.errorCode) {
            case 400:
                if (!TextUtils.isEmpty(xfh.errorMessage)) {
                    // A title resource, a literal message and the OK button make build choose type
                    // 3.
                    DialogDescriptor descriptor = new DialogDescriptor.Builder()
                            .setTitleResId(R.string.sign_in)
                            .setMessage(xfh.errorMessage)
                            .useOkButton()
                            .setCancelable(true)
                            .build();
                    postMessage(new SignInMessage(descriptor));
                } else {
                    postMessage(new SignInMessage(-3, R.string.something_went_wrong));
                }
                break;
            case 401:
                // Also type 3: a title resource, a literal message and the OK button.
                DialogDescriptor descriptor = new DialogDescriptor.Builder()
                        .setTitleResId(R.string.sign_in)
                        .setMessage("The user name or password is incorrect.")
                        .useOkButton()
                        .setCancelable(true)
                        .build();
                postMessage(new SignInMessage(descriptor));
                break;
            case 404:
                postMessage(new SignInMessage(-3, R.string.not_found));
                break;
            case 500:
                postMessage(new SignInMessage(-3, R.string.something_went_wrong));
                break;
            case 1:
                postMessage(new SignInMessage(-3, R.string.check_internet));
                break;
            default:
                postMessage(new SignInMessage(-3, R.string.something_went_wrong));
                break;
        }
    }

    /**
     * Title and message are both resources with the OK button, so build chooses type 1.
     */
    protected final void showPasswordResetDialog() {
        DialogDescriptor descriptor = new DialogDescriptor.Builder()
                .setTitleResId(R.string.sign_in)
                .setMessageResId(R.string.forced_password_reset)
                .useOkButton()
                .setCancelable(true)
                .build();
        postMessage(new SignInMessage(descriptor));
    }

    /**
     * Posts -2 and then 1 as two separate messages, in that order.
     */
    protected final void resetState() {
        postMessage(new SignInMessage(-2));
        postMessage(new SignInMessage(1));
    }

}
