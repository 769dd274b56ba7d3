/*
 * Registers a user through MediaApi.createUser and, on success, starts the session through
 * AbstractSignInPresenter.storeSession. signUp posts progress and saves the new user id as the
 * response passes. It then maps the response to its token for onTokenReceived, or sends any error
 * to onSignUpError. One instance is kept in a static field and built on the first getInstance
 * call.
 */
package au.com.dallazo.general.presenter;

import au.com.dallazo.android.R;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.media.analytics.AnalyticsEventBuilder;
import au.com.dallazo.media.analytics.FirebaseAnalyticsEventLogger;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.net.media.model.CreateUserRequest;
import au.com.dallazo.net.media.model.CreateUserResponse;
import au.com.dallazo.util.RxUtils;
import au.com.dallazo.util.SharedPrefManager;

import com.google.firebase.analytics.FirebaseAnalytics;

public class GlueSignupPresenter extends AbstractSignUpPresenter {

    private final static String TAG = "GlueSignupPresenter";

    private final MediaApi mediaApi;
    private final SharedPrefManager prefManager;
    private final FirebaseAnalytics analytics;

    private static GlueSignupPresenter instance;

    public static AbstractSignUpPresenter getInstance(ServiceLocator serviceLocator) {
        if (instance == null) {
            instance = new GlueSignupPresenter(serviceLocator);
        }
        return instance;
    }

    private GlueSignupPresenter(ServiceLocator serviceLocator) {
        super(serviceLocator);
        mediaApi = serviceLocator.mediaApi;
        prefManager = serviceLocator.prefManager;
        analytics = serviceLocator.analytics;
    }

    @Override
    public final void signUp(final String email, final String firstName, final String lastName, final String password) {
        postMessage(new SignUpMessage(-1, R.string.registering));
        // The display name is the first and last name joined by one space, so "A" and "B" give "A
        // B". The email fills two request fields.
        CreateUserRequest request = new CreateUserRequest(firstName + " " +lastName, email, email, password);
        // doOnNext saves the user id before map extracts the token, and onTokenReceived depends on
        // that order when it reads getUserId.
        mediaApi.createUser(request)
                .doOnNext(this::onUserCreated)
                .map(CreateUserResponse::getToken)
                .compose(RxUtils.observableSchedulers())
                .subscribe(this::onTokenReceived, this::onSignUpError);
    }

    private void onUserCreated(CreateUserResponse createUserResponse) throws Exception {
        prefManager.saveUserId(createUserResponse.getMediaUserId());
    }

    /**
     * Passes method email and source signup to storeSession, which also logs a LOGIN success. It
     * then logs a successful sign_up event with source unknown and posts -2 and then 1.
     */
    private void onTokenReceived(String token) throws Exception {
        AbstractSignInPresenter.storeSession("email", "signup", prefManager,
                analytics, token, prefManager.getUserId());
        prefManager.saveToken(token);
        new AnalyticsEventBuilder("sign_up", FirebaseAnalyticsEventLogger.getFirebaseAnalytics())
                .setSuccess(true)
                .addString(FirebaseAnalytics.Param.METHOD, "email")
                .addString(FirebaseAnalytics.Param.SOURCE, "unknown")
                .log();
        resetState();
    }

    private void onSignUpError(Throwable error) throws Exception {
        // Saves a null token before handleError posts its messages and the failure event; any user
        // id already saved by onUserCreated is left as it is.
        prefManager.saveToken((String) null);
        handleError(error);
    }

}
