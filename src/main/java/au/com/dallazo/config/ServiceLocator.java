package au.com.dallazo.config;

import android.content.Context;
import android.util.Log;

import au.com.dallazo.android.R;
import au.com.dallazo.firebase.FirebaseWrapper;
import au.com.dallazo.firebase.FirebaseWrapperImpl;
import au.com.dallazo.firebase.FirestoreWrapper;
import au.com.dallazo.media.billing.BillingHelper;
import au.com.dallazo.media.billing.GoogleBillingHelper;
import au.com.dallazo.media.billing.StubBillingHelper;
import au.com.dallazo.net.media.MediaApi;
import au.com.dallazo.net.media.MediaApiClient;
import au.com.dallazo.net.media.MediaApiHelper;
import au.com.dallazo.util.SharedPrefManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.squareup.otto.Bus;

/**
 * Service locator
 *
 */
public final class ServiceLocator {

    public static final String TAG = "ServiceLocator";

    /**
     * Toggle whether to use the fake billing client.
     */
    public static boolean useStubBilling = false;

    /**
     * Built once by getInstance; every later call returns the same object.
     */
    private static ServiceLocator instance;

    public final Context context;

    public final Bus bus;

    public MediaApi mediaApi;

    public MediaApiHelper mediaApiHelper;

    public FirebaseAnalytics analytics;

    public final SharedPrefManager prefManager;

    public FirebaseWrapper firebaseWrapper;

    public FirestoreWrapper firestoreWrapper;

    public FirebaseFunctions functions;

    public BillingHelper billingHelper;

    /**
     * Fields are filled in dependency order: prefManager and mediaApi must exist before
     * MediaApiHelper is built from them.
     */
    private ServiceLocator(Context context) {

        this.context = context;
        this.bus = new MainThreadBus();

        analytics = FirebaseAnalytics.getInstance(context);

        prefManager = SharedPrefManager.getInstance(context);

        // useStubBilling is read only here, so it has to be set before the first getInstance call.
        if (useStubBilling) {
            billingHelper = new StubBillingHelper();
        } else {
            billingHelper = new GoogleBillingHelper(context);
        }

        // The media API's address is a setting: the string resource, unless the system property
        // media.api.url names another.
        MediaApiClient mediaApiClient = new MediaApiClient(
                System.getProperty("media.api.url", context.getString(R.string.media_api_base_url)));
        mediaApiClient.setIsDebug(true);
        mediaApi = mediaApiClient.mediaInterface();

        mediaApiHelper = new MediaApiHelper(mediaApi, prefManager);

        firebaseWrapper = new FirebaseWrapperImpl();
        firestoreWrapper = new FirestoreWrapper();

        functions = FirebaseFunctions.getInstance();

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();

        // Developer mode is off, so fetches are at least 3600 seconds (one hour) apart.
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);

        // The defaults are set before any fetch starts.
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // The completion listener runs once the fetch finishes, whether or not it succeeded.
        remoteConfig.fetch(3600)
                .addOnCompleteListener(task -> onFetchComplete(remoteConfig, task));
    }

    /**
     * Stores the application context, so the singleton never holds the caller's activity or
     * service context. The argument only matters on the first call.
     */
    public static synchronized ServiceLocator getInstance(Context context) {

        if (instance == null) {
            instance = new ServiceLocator(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * For callers without a Context; throws until getInstance has run once.
     */
    public static synchronized ServiceLocator requireInstance() {

        if (instance == null) {
            throw new RuntimeException("ServiceLocator is not initialized");
        }
        return instance;
    }

    /**
     * Activation happens only after a successful fetch; activate keeps the active config when the
     * fetched one is not newer.
     */
    private static void onFetchComplete(FirebaseRemoteConfig remoteConfig, Task task) {
        if (task.isSuccessful()) {
            // Activate the fetched config
            remoteConfig.activate();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("Failed to fetch remote config: ");
            sb.append(task.getException());
            Log.w(TAG, sb.toString());
        }
    }
}
