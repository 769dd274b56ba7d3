package au.com.dallazo.config;

import android.content.Context;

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

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig$$Lambda$4;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig$$Lambda$7;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.firebase.remoteconfig.internal.ConfigContainer;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler;
import com.google.firebase.remoteconfig.internal.ConfigFetchHandler$$Lambda$1;
import com.google.firebase.remoteconfig.internal.ConfigMetadataClient;
import com.google.firebase.remoteconfig.internal.DefaultsXmlParser;
import com.squareup.otto.Bus;

import java.util.Map;

import org.json.JSONException;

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

        MediaApiClient mediaApiClient = new MediaApiClient("https://play-api.media.example/");
        mediaApiClient.setIsDebug(true);
        mediaApi = mediaApiClient.mediaInterface();

        mediaApiHelper = new MediaApiHelper(mediaApi, prefManager);

        firebaseWrapper = new FirebaseWrapperImpl();
        firestoreWrapper = new FirestoreWrapper();

        functions = FirebaseFunctions.a();

        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.a();

        // Builder flag a is cleared before build; the resulting settings are stored next.
        FirebaseRemoteConfigSettings.Builder settingsBuilder = new FirebaseRemoteConfigSettings.Builder();
        settingsBuilder.a = false;
        FirebaseRemoteConfigSettings configSettings = settingsBuilder.a();

        // Persist the settings in the remote config metadata
        ConfigMetadataClient metadataClient = remoteConfig.h;
        // Writes happen under metadataClient.d so they do not interleave with other holders of
        // that lock.
        synchronized (metadataClient.d) {
            metadataClient.c.edit()
                    .putBoolean("is_developer_mode_enabled", configSettings.a)
                    .putLong("fetch_timeout_in_seconds", configSettings.b)
                    .putLong("minimum_fetch_interval_in_seconds", configSettings.c)
                    .apply();
        }

        // Defaults parsed from remoteConfig.b are packed into a container and given to
        // remoteConfig.f before any fetch starts.
        Map<String, String> defaults = DefaultsXmlParser.a(remoteConfig.b);

        try {
            ConfigContainer defaultsContainer = ConfigContainer.a().a(defaults).a();
            remoteConfig.f.a(defaultsContainer);
        } catch (JSONException e) {
        }

        // 0 seconds when the stored flag is set, otherwise 3600 seconds (one hour) between
        // fetches.
        long fetchIntervalSeconds = remoteConfig.h.b().a().a ? 0 : 3600;

        ConfigFetchHandler fetchHandler = remoteConfig.g;
        // A stored is_developer_mode_enabled of true forces an interval of 0; otherwise
        // fetchIntervalSeconds applies.
        long minimumFetchInterval = !fetchHandler.e.c.getBoolean("is_developer_mode_enabled", false)
                ? fetchIntervalSeconds : 0;

        // The completion listener runs once the fetch chain finishes, whether or not it succeeded.
        fetchHandler.d.b()
                .b(fetchHandler.c, ConfigFetchHandler$$Lambda$1.a(fetchHandler, minimumFetchInterval))
                .a(FirebaseRemoteConfig$$Lambda$7.a())
                .a((OnCompleteListener<Object>) task -> onFetchComplete(remoteConfig, task));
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
     * Activation happens only after a successful fetch with a non-null container that passes
     * FirebaseRemoteConfig.a against the active one. Otherwise the active config stays.
     */
    private static void onFetchComplete(FirebaseRemoteConfig remoteConfig, Task task) {
        if (task.b()) {
            ConfigContainer fetched = remoteConfig.d.a();

            // Activate the fetched config
            if (fetched != null && FirebaseRemoteConfig.a(fetched, remoteConfig.e.a())) {
                remoteConfig.e.a(fetched).a(remoteConfig.c, FirebaseRemoteConfig$$Lambda$4.a(remoteConfig));
            }

        } else {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("Failed to fetch remote config: ");
                sb.append(task.d());
            } catch (Exception e) {
            }
        }
    }
}
