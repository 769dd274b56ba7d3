/*
 * Acts as the app's launch screen. onCreate first asks DeepLinkRouter to turn the incoming intent
 * into a direct screen intent and leaves at once if it gets one. Each onStart or new intent starts
 * or restarts a Branch session, whose result arrives in onInitFinished: Branch link clicks are
 * logged to Firebase Analytics and may route to a screen, and every other outcome goes to
 * checkPlayServices. When Play services are present, or the user resolves them, the presenter
 * schedules navigation. SplashMessage events of type 1 or 2 then open MediaSummaryActivity, and
 * any failure shows a toast and finishes.
 */
package au.com.dallazo.general.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.StringRes;

import au.com.dallazo.android.R;
import au.com.dallazo.base.BaseActivity;
import au.com.dallazo.base.BasePresenter;
import au.com.dallazo.config.ServiceLocator;
import au.com.dallazo.general.DeepLinkRouter;
import au.com.dallazo.general.presenter.SplashPresenter;
import au.com.dallazo.media.activity.MediaSummaryActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.otto.Subscribe;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity implements Branch.BranchReferralInitListener {

    public static final String TAG = "SplashActivity";
    /**
     * Request code given to the Play services error dialog, so onActivityResult can tell its
     * result apart from results meant for the base class.
     */
    private static final int PLAY_RESOLUTION_REQUEST = 231;
    InstallStateUpdatedListener installStateListener = this::onInstallStateUpdated;

    @Override
    public final BasePresenter getPresenter() {
        // Each call goes through createPresenter, so the presenter always comes from
        // SplashPresenter.getInstance with this context's ServiceLocator.
        return createPresenter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Try to re-route before setting the content view
        Intent routedIntent = DeepLinkRouter.resolveViewIntent(this, getIntent());
        // The return skips setContentView, so a routed launch never inflates the splash layout;
        // setFlags replaces any flags the router set with FLAG_ACTIVITY_CLEAR_TOP alone.
        if (routedIntent != null) {
            routedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(routedIntent);
            finish();
            return;
        }

        // Draw the layout behind a transparent status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final Window window = getWindow();
            final View decorView = window.getDecorView();
            // LAYOUT_STABLE keeps the insets fixed as system bars show and hide; setStatusBarColor
            // only exists from Lollipop, hence the version check.
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            window.setStatusBarColor(Color.TRANSPARENT);
        }

        setContentView(R.layout.activity_splash);
    }

    @Override
    public void onStart() {
        // Runs on every start with the current intent's data URI; this activity is the callback,
        // so the result lands in onInitFinished.
        super.onStart();
        // Branch init
        Branch.sessionBuilder(this)
                .withCallback(this)
                .withData(getIntent().getData())
                .init();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first so getIntent() below reads the new link's data rather than the
        // launch intent's; reInit restarts the session of an already running activity.
        setIntent(intent);
        Branch.sessionBuilder(this)
                .withCallback(this)
                .withData(getIntent().getData())
                .reInit();
    }

    private SplashPresenter createPresenter() {
        ServiceLocator serviceLocator = ServiceLocator.getInstance(this);
        Glide.with(getApplicationContext());

        return SplashPresenter.getInstance(serviceLocator);
    }

    /**
     * Three outcomes: SUCCESS schedules navigation, a user-resolvable error shows the Google
     * dialog (cancelling it ends with google_play_missing), and any other error ends with
     * device_not_supported.
     */
    private void checkPlayServices () {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            createPresenter().scheduleNavigation();
        } else {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_RESOLUTION_REQUEST,
                        this::onPlayServicesDialogDismissed).show();
            } else {
                showErrorAndFinish(R.string.device_not_supported);
            }
        }
    }

    /**
     * Cancel listener for the Play services dialog: a user who backs out without resolving gets a
     * message and the splash closes.
     */
    private void onPlayServicesDialogDismissed(DialogInterface dialog) {
        showErrorAndFinish(R.string.google_play_missing);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT_OK from the resolution flow carries on as if services were available; any other
        // result code, including a cancel, ends the splash.
        if (requestCode == PLAY_RESOLUTION_REQUEST) {
            if (resultCode == RESULT_OK) {
                createPresenter().scheduleNavigation();
            } else {
                showErrorAndFinish(R.string.google_play_missing);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    /**
     * The toast uses the application context rather than this activity, which finish() closes
     * straight after showing it.
     */
    private void showErrorAndFinish(@StringRes int messageResId) {
        final Toast errorToast = Toast.makeText(getApplicationContext(),
                messageResId, Toast.LENGTH_LONG);
        errorToast.show();
        finish();
    }
    
    /**
     * Otto delivers SplashMessage events here. The base class's handleMessage gets the first
     * chance, and the type switch runs only when it returns false; types 1 and 2 both open
     * MediaSummaryActivity and finish, and other types do nothing.
     */
    @Subscribe
    public void onSplashMessage(SplashPresenter.SplashMessage message) {
        // pass up the chain first
        if (!handleMessage(message)) {
            switch (message.type) {
                case 1:
                    // the presenter has suggested that we navigate to the media summary
                    startActivity(new Intent(this, MediaSummaryActivity.class));
                    finish();
                    break;
                case 2:
                    startActivity(new Intent(this, MediaSummaryActivity.class));
                    finish();
                    break;
            }
        }
    }

    @Override
    public final void onInitFinished(JSONObject referringParams, BranchError error) {
        // A Branch error or null params falls through to checkPlayServices. A Branch click logs
        // and routes; without a route, or without the Branch fields, it checks Play services.
        if (error == null) {
            // params are the deep linked params associated with the link that the user clicked -> was
            // re-directed to this app
            if (referringParams != null) {
                try {
                    // getBoolean throws JSONException when the key is missing or not a boolean,
                    // which sends the flow to the catch below.
                    if (referringParams.getBoolean("+clicked_branch_link")) {
                        // this is a user coming from a Branch link

                        // Log some info to Firebase
                        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getApplicationContext());
                        Bundle bundle = new Bundle();
                        if (!referringParams.isNull("+clicked_branch_link"))
                            bundle.putBoolean("clicked_branch_link", referringParams.getBoolean("+clicked_branch_link"));
                        // Each helper call copies a Branch key under its analytics name, e.g.
                        // "~campaign" becomes "utm_campaign", and skips keys that are absent or
                        // JSON null.
                        putStringIfPresent(referringParams, bundle, "click_timestamp", "+click_timestamp");
                        putStringIfPresent(referringParams, bundle, "link_title", "$og_title");
                        putStringIfPresent(referringParams, bundle, "link_image", "$og_image_url");
                        putStringIfPresent(referringParams, bundle, "utm_campaign", "~campaign");
                        putStringIfPresent(referringParams, bundle, "utm_medium", "~channel");
                        putStringIfPresent(referringParams, bundle, "utm_source", "~feature");

                        // a shared preference flag tells a first session apart from later ones
                        SharedPreferences prefs = getSharedPreferences("local_sharefpref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // A missing preference counts as a first session. The flag is written
                        // false once, so the first Branch click on this install logs
                        // "branch_install" and every later one logs "branch_open".
                        boolean firstSession = prefs.getBoolean("is_first_session", true);

                        // Branch logging
                        if (firstSession) {
                            editor.putBoolean("is_first_session", false);
                            // apply() writes in the background; the firstSession value already
                            // read decides the event below.
                            editor.apply();
                        }
                        analytics.logEvent(firstSession ? "branch_install" : "branch_open", bundle);

                        // check for a screen deep link
                        String deepLink = null;
                        // $android_deeplink_path wins over $canonical_url; with neither, null is
                        // handed to resolveUrlIntent.
                        if (!referringParams.isNull("$android_deeplink_path"))
                            deepLink = referringParams.getString("$android_deeplink_path");
                        else if (!referringParams.isNull("$canonical_url"))
                            deepLink = referringParams.getString("$canonical_url");
                        final Intent routedIntent = DeepLinkRouter.resolveUrlIntent(this, deepLink);
                        if (routedIntent != null) {
                            // Same flags and exit as the launch-intent route in onCreate.
                            routedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(routedIntent);
                            finish();
                            return;
                        }
                        // A Branch link with no screen route goes on like a plain launch.
                        checkPlayServices();
                        return;
                    }
                    // Otherwise this isn't a user from a branch deep link
                    checkPlayServices();
                } catch (JSONException ignored) {
                    // Params without the Branch fields go on like a plain launch.
                    checkPlayServices();
                }
                // Every path above has already called checkPlayServices, so this return keeps the
                // call below from running a second time.
                return;
            }
        }
        // Reached when Branch reports an error or returns null params.
        checkPlayServices();
    }

    /**
     * Copies branchKey's value into the bundle under googleKey only when the key exists and is not
     * JSON null; a JSONException goes to the caller's catch.
     */
    private static void putStringIfPresent(JSONObject referringParams, Bundle bundle, String googleKey, String branchKey)
            throws JSONException {
        if (!referringParams.isNull(branchKey))
            bundle.putString(googleKey, referringParams.getString(branchKey));
    }

    private void onInstallStateUpdated(InstallState state) {
    }
}
