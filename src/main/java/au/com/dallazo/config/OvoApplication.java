package au.com.dallazo.config;

import android.app.Application;

import com.google.firebase.FirebaseApp;

import io.branch.referral.Branch;

/**
 * The app's Application, named in the manifest: starts Branch, Firebase and the service locator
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

        // SDK START: the push-video SDK's Sourse.initialize(...) is added here, with the SDK.

        ServiceLocator.getInstance(this);
    }
}
