/*
 * Performs email sign-in against MediaApi as the concrete AbstractSignInPresenter, kept as a
 * single static instance. doSignIn sends the login payload, maps the reply to
 * GlueUserLoginResponse and routes it to onLoginResponse or onLoginError. A reply that requires a
 * password reset triggers a forced reset request and a dialog. Otherwise the session is stored and
 * saved before resetState.
 */
package au.com.dallazo.general.presenter;

import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.net.media.MediaApiClient;
import au.com.dallazo.net.media.model.GlueUserLoginResponse;
import au.com.dallazo.util.AppUtils;
import au.com.dallazo.util.ErrorHelper;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GlueSignInPresenter extends AbstractSignInPresenter {

    public static final String TAG = "GlueSignInPresenter";

    private static AbstractSignInPresenter instance;

    private final MediaApi mediaApi;
    /**
     * Taken from the same locator field as the base class's prefManager.
     */
    private final SharedPrefManager prefManager2;
    private final FirebaseAnalytics analytics;

    private GlueSignInPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator);
        mediaApi = serviceLocator.mediaApi;
        prefManager2 = serviceLocator.prefManager;
        analytics = serviceLocator.analytics;
    }

    /**
     * Built on the first call; later calls return it and ignore the locator. onDetach leaves it
     * set, so it lasts for the process.
     */
    public static AbstractSignInPresenter getInstance(ServiceLocator serviceLocator) {
        if (instance == null) {
            instance = new GlueSignInPresenter(serviceLocator);
        }
        return instance;
    }

    @Override
    protected final void doSignIn(String email, String password, String source) {
        mediaApi.userLogin(MediaApiClient.buildLoginPayload(email, password))
                .map(GlueUserLoginResponse::of)
                .compose(RxUtils.observableSchedulers())
                .subscribe(response -> onLoginResponse(email, source, response), throwable -> onLoginError(source, throwable));
    }

    /**
     * In the reset branch the reset request runs asynchronously while the dialog and -2 are posted
     * at once, and no session is stored. In the normal branch storeSession runs before saveToken
     * and saveUserId, then resetState posts -2 and 1.
     */
    private void onLoginResponse(String email, String source, GlueUserLoginResponse response) throws Exception {
        if (response.passwordResetRequired()) {
            mediaApi.forcedPasswordReset(MediaApiClient.buildForcedPasswordResetPayload(response.getUser().getIdUser()))
                    .compose(RxUtils.observableSchedulers())
                    .subscribe(GlueSignInPresenter::onForcedResetSent, GlueSignInPresenter::onForcedResetError);
            showPasswordResetDialog();
            postMessage(new SignInMessage(-2));
        } else {
            GlueUserLoginResponse.MediaUser user = response.getUser();
            storeSession("email", source, prefManager2, analytics, user.getToken(), user.getIdUser());
            prefManager2.saveToken(user.getToken());
            prefManager2.saveUserId(user.getIdUser());
            resetState();
        }
    }

    /**
     * The reset request's outcome is not shown: the dialog already tells the user to reset.
     */
    private static void onForcedResetSent(String responseBody) {
    }

    /**
     * Errors from the forced reset request are dropped as well.
     */
    private static void onForcedResetError(Throwable throwable) {
    }

    /**
     * Ends progress with -2 before handleError posts its message, then logs a failed LOGIN event
     * with method email.
     */
    private void onLoginError(String source, Throwable throwable) throws Exception {
        postMessage(new SignInMessage(-2));
        ErrorHelper xfh = AppUtils.toErrorHelper(throwable);
        handleError(xfh);
        logLoginEvent("email", false, source);
    }

    @Override
    public final void onDetach() {
    }

}
