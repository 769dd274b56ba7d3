package au.com.dallazo.config;

import android.app.Application;

import au.com.dallazo.android.R;

import co.valnoren.pvnsdk.Sourse;

import com.google.firebase.FirebaseApp;

import io.branch.referral.Branch;

/**
 * The app's Application, named in the manifest: starts Branch, Firebase, the push-video SDK and the service locator
 * before the first screen.
 */
public class OvoApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Branch's auto instance follows the activities, so the session that SplashActivity starts
        // calls back.
        Branch.getAutoInstance(this);

        // Firebase from the options in the resources (google_app_id, google_api_key, project_id,
        // gcm_defaultSenderId).
        FirebaseApp.initializeApp(this);

        // The push-video SDK, at the address of the setting (a run may name another with
        // sdk.api.url); sign-in sends it the user's session.
        Sourse.initialize(this, System.getProperty("sdk.api.url", getString(R.string.sdk_api_endpoint)),
                getString(R.string.sdk_project_key));

        ServiceLocator.getInstance(this);
    }
}
