/*
 * Validates an email, requests a password reset from MediaApi and posts ForgotPasswordMessage
 * values describing progress and outcome to the bus. requestPasswordReset posts a progress message
 * and subscribes to the request. onResetSuccess or onResetError then posts -2 before its result
 * message. One instance is kept in a static field until onDetach clears it.
 */
package au.com.dallazo.general.presenter;

import android.text.TextUtils;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseMessage;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.net.media.MediaApiClient;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.ErrorHelper;
import au.com.dallazo.util.RxUtils;

public final class ForgottenPasswordPresenter extends BasePresenter<ForgottenPasswordPresenter.ForgotPasswordMessage> {

    /**
     * Created by the first getInstance call and cleared by onDetach, so the next call builds a
     * fresh presenter from the locator given at that time.
     */
    private static ForgottenPasswordPresenter instance;

    private final MediaApi mediaApi;

    private ForgottenPasswordPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator.bus);
        mediaApi = serviceLocator.mediaApi;
    }

    /**
     * While an instance exists, later calls ignore their argument.
     */
    public static ForgottenPasswordPresenter getInstance(ServiceLocator serviceLocator) {
        if (instance == null) {
            instance = new ForgottenPasswordPresenter(serviceLocator);
        }
        return instance;
    }

    public final void requestPasswordReset(final String email) {
        // An invalid email posts -3 invalid_email and sends neither a request nor the analytics
        // event.
        if (!AppUtils.isValidEmail(email)) {
            postMessage(new ForgotPasswordMessage(-3, R.string.invalid_email));
        } else {
            // The forgot_password event is logged before the request is made, so it counts
            // attempts whatever their outcome.
            new AnalyticsEventBuilder("forgot_password", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                    .log();
            postMessage(new ForgotPasswordMessage(-1, R.string.requesting));
            // The payload comes from MediaApiClient and the schedulers from RxUtils; the two
            // method references receive the response body or the error.
            mediaApi.requestPasswordReset(MediaApiClient.buildUserInitiatedPasswordResetPayload(email))
                    .compose(RxUtils.observableSchedulers())
                    .subscribe(this::onResetSuccess, this::onResetError);
        }
    }

    /**
     * A message posted to the UI when the password reset state changes
     */
    public static final class ForgotPasswordMessage extends BaseMessage {

        /**
         * Status -2 ends the progress state. It is posted first on success and on error.
         */
        private ForgotPasswordMessage() {
            super(-2);
        }

        /**
         * Carries a literal title, used for the server's text on a 400.
         */
        private ForgotPasswordMessage(String title) {
            super(title);
        }

        private ForgotPasswordMessage(int status, int resId) {
            super(status, resId);
        }

    }

    /**
     * Called when the password reset is successful
     * @param responseBody The response data
     */
    private void onResetSuccess(String responseBody) throws Exception {
        // Ends progress with -2, then posts status 1 with password_reset_sent.
        postMessage(new ForgotPasswordMessage());
        postMessage(new ForgotPasswordMessage(1, R.string.password_reset_sent));
    }

    /**
     * Called if a password reset error occurs
     * @param t The throwable describing the error
     */
    private void onResetError(Throwable t) throws Exception {
        // Follows the same order as success, with -2 first. A 400 posts the server text when
        // present and otherwise -3 something_went_wrong. Code 1 posts check_internet, a 500 posts
        // nothing further and any other code posts something_went_wrong.
        postMessage(new ForgotPasswordMessage());
        ErrorHelper xfh = AppUtils.toErrorHelper(t);
        switch(xfh.errorCode) {
            case 400:
                if (!TextUtils.isEmpty(xfh.errorMessage)) {
                    postMessage(new ForgotPasswordMessage(xfh.errorMessage));
                } else {
                    postMessage(new ForgotPasswordMessage(-3, R.string.something_went_wrong));
                }
                break;
            case 500:
                break;
            case 1:
                postMessage(new ForgotPasswordMessage(-3, R.string.check_internet));
                break;
            default:
                postMessage(new ForgotPasswordMessage(-3, R.string.something_went_wrong));
                break;
        }
    }

    @Override
    public final void onDetach() {
        // Clearing the static field makes the next getInstance build a new presenter.
        instance = null;
    }

}
