/*
 * Sets up the push video SDK inside a host app and records its settings. The static initialize
 * builds an instance, whose constructor installs a crash handler and logs any missing libraries,
 * manifest permissions or notification receiver, and then calls configure. configure stores the
 * endpoint, project key, strategies and player class in preferences, reuses or creates the service
 * broker, and then either sends an install request or starts a Play services check. A static lock
 * serializes configure calls, and both configure and isSdkSupported require Jelly Bean or later.
 */
package co.valnoren.pvnsdk;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.foundation.tool.PVNExceptionHandler;
import com.sytatec.au.sdk.notification.NotificationBroadcastReceiver;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;
import com.sytatec.pvnsdkimpl.DataAccessService;
import com.sytatec.pvnsdkimpl.Internal;

import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Sourse {

    static private final String TAG = "Sourse";

    /**
     * Static, so it is shared by every instance: two threads running configure cannot interleave
     * their preference writes or both create a service broker.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * checkPermissions walks every entry. A missing optional entry gives a warning only when
     * logging is enabled. A missing required entry logs an error, and a missing GCM-only entry
     * does so only when Play services report success.
     */
    enum ExpectedPermission {
        /** Required for all networking. */
        INTERNET(Manifest.permission.INTERNET,
                "Required to access the network", false, false),
        /**
         * The reason is null here, so a missing-permission message for this entry ends right after
         * the permission name.
         */
        ACCESS_WIFI_STATE(Manifest.permission.ACCESS_WIFI_STATE, null, false,
                false),
        /** Required to determine if Wifi is available. */
        ACCESS_NETWORK_STATE(Manifest.permission.ACCESS_NETWORK_STATE,
                "Required to determine if Wifi is available.", false, false),
        /** Required to hide the download progress indicator. */
        DOWNLOAD_WITHOUT_NOTIFICATION(
                "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
                "Required to hide the download progress indicator for background fetching.",
                false, false),
        /** Required to learn the best notification timing. */
        ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION,
                "Required to learn the best notification timing.", true, false),

        /** Required to learn the best notification timing. */
        ACTIVITY_RECOGNITION("com.google.android.gms.permission.ACTIVITY_RECOGNITION",
                "Required to learn the best notification timing.", false, true);

        /** Name of the application permission. */
        private String mPermissionName;

        private ExpectedPermission(final String permissionName,
                final String reason, boolean isOptional, boolean isRequiredForGCM) {
            mPermissionName = permissionName;
            mIsOptional = isOptional;
            mReason = reason;
            mIsRequiredForGCM = isRequiredForGCM;
        }

        /**
         * Set to true if this is optional and the lack of this is just some
         * minor convenience.
         */
        private boolean mIsOptional;

        /** Reason why this permission is needed. */
        private String mReason;
        /** Set to true if this is only required when Google Play services are available. */
        private boolean mIsRequiredForGCM;
    }


    /**
     * Below Jelly Bean this silently does nothing. Otherwise it calls Internal.checkInitialized
     * first and then gives the identifier to the broker's SessionService as the external user id.
     */
    public static void sendSessionEvent(final String identifier) {
        if (isSdkSupported()) {
            Internal.checkInitialized();
            SessionService sessionService = ServiceBroker.getInstance().getService(SessionService.class);
            sessionService.setExternalUserId(identifier);
        }
    }

    /** Context used for the manifest checks and preferences. */
    protected final Context context;
    /** Service broker used for getting service objects. */
    private ServiceBroker serviceBroker;
    /** Preferences obtained from the service broker. */
    private PushVideoPreferences preferences;

    /**
     * Kept so that configure can write the endpoint and project key to preferences, and it skips
     * whichever one is null.
     */
    private String projectKey;
    private String apiEndpoint;

    /**
     * Problems found here, such as null arguments, missing libraries, permissions or the receiver,
     * are only logged, and construction carries on to the next check.
     */
    protected Sourse(final Context context, final String apiEndpoint, final String projectKey) {
        final Thread.UncaughtExceptionHandler originalExceptionHandler = Thread
                .getDefaultUncaughtExceptionHandler();
        // The handler is wrapped only if it is not already a PVNExceptionHandler, so building
        // several instances does not stack wrappers around each other.
        if (!(originalExceptionHandler instanceof PVNExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new PVNExceptionHandler(
                    originalExceptionHandler));
        }

        this.context = context;
        this.projectKey = projectKey;
        this.apiEndpoint = apiEndpoint;

        if(projectKey == null) {
            LogIncoming.logError(TAG, "The project key must not be null");
        }

        if(this.apiEndpoint == null) {
            LogIncoming.logError(TAG, "The API endpoint must not be null");
        }

        if(context == null) {
            LogIncoming.logError(TAG,"The context must not be null");
        }

        // Class.forName tests whether the library is on the classpath without linking to it, and a
        // ClassNotFoundException becomes a log entry.
        try {
            Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
        } catch (final ClassNotFoundException e) {
            LogIncoming.logError(TAG,
                    "Google play services library is not included in the host application");
        }

        try {
            Class
                    .forName("android.support.v4.app.NotificationCompat");
        } catch (final ClassNotFoundException e) {
            LogIncoming.logError(TAG,
                    "v4 support library library is not included in the host application");
        }

        if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Running PVN SDK config checks for Android debug build");
        }
        checkPermissions();
        if (!isReceiverDeclared(NotificationBroadcastReceiver.class)) {
            LogIncoming.logError(TAG, "Broadcast receiver must be "
                    + "declared in the Android manifest: "
                    + NotificationBroadcastReceiver.class.getName());
        }
    }

    /**
     * Checks if a broadcast receiver is declared in the android manifest.
     *
     * @param clazz
     *            the broadcast receiver.
     * @return if the broadcast receiver is declared and is enabled
     */
    private boolean isReceiverDeclared(final Class<? extends BroadcastReceiver> clazz) {
        final PackageManager packageManager = context.getPackageManager();
        try {
            final ComponentName component = new ComponentName(context, clazz);
            final ActivityInfo receiverInfo = packageManager
                    .getReceiverInfo(
                            component,
                            131072);
            // A receiver that is declared but disabled is reported as missing, and a
            // NameNotFoundException for an undeclared receiver also returns false.
            return receiverInfo.enabled;
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Checks if all the Android manifest permissions for PVN are declared
     * in the application manifest.
     */
    private void checkPermissions() {
        for (ExpectedPermission expectedPermission : ExpectedPermission.values()) {
            final boolean isPresent = context.checkCallingOrSelfPermission(
                    expectedPermission.mPermissionName) == PackageManager.PERMISSION_GRANTED;
            // For optional permissions the message is built only when logging is on and the
            // permission is absent. A granted permission produces nothing in any branch.
            if (expectedPermission.mIsOptional) {
                if (LogIncoming.enabled && !isPresent) {
                    // Optional
                    final StringBuilder warningSb = new StringBuilder(
                            "Optional Android manifest permission ")
                            .append(expectedPermission.mPermissionName)
                            .append(" was missing. ");
                    if (expectedPermission.mReason != null) {
                        warningSb.append(expectedPermission.mReason);
                    }
                    LogIncoming.logWarning(
                            TAG, warningSb.toString());
                }
            } else if (!isPresent) {
                // For example, if ACTIVITY_RECOGNITION is absent on a device where Play services
                // do not report SUCCESS, or where the Play services class cannot be loaded, no
                // message is logged.
                if (!expectedPermission.mIsRequiredForGCM) {
                    logRequiredPermission(expectedPermission);
                } else {
                    try {
                        // If Google Play services are available then require this.
                        if (Class.forName(
                                "com.google.android.gms.common.GooglePlayServicesUtil")
                                != null
                                && GooglePlayServicesUtil
                                .isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                            logRequiredPermission(expectedPermission);
                        }
                    } catch (ClassNotFoundException e) {
                        // Otherwise super safe to ignore.
                    }
                }
            }
        }
    }

    /**
     * Builds, for example, "Required Android manifest permission android.permission.INTERNET was
     * missing. Required to access the network" and logs it as an error.
     */
    private static void logRequiredPermission(
            final ExpectedPermission expectedPermission) {
        final StringBuilder errorSb = new StringBuilder(
                "Required Android manifest permission ")
                .append(expectedPermission.mPermissionName)
                .append(" was missing. ");
        if (expectedPermission.mReason != null) {
            errorSb.append(expectedPermission.mReason);
        }
        LogIncoming.logError(
                TAG, errorSb.toString());
    }

    /**
     * Configure the SDK.
     *
     * @param targetClass
     *            video player activity class, stored in the preferences
     *            when not null.
     * @param selectionMode
     *            content selection strategy.
     * @param presentationMode
     *            content presentation strategy.
     */
    @SuppressWarnings("ConstantConditions")
    protected final void configure(
            final Class<? extends Activity> targetClass,
            final int selectionMode, final int presentationMode) {
        // The lock is taken before the try, so the finally block only ever unlocks a lock this
        // thread holds.
        lock.lock();
        // Below Jelly Bean nothing is configured, which matches isSdkSupported. The lock is
        // released at the end, also on an exception.
        try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Make sure AsyncTask is loaded early
            try {
                // Loads the AsyncTask class on the calling thread. Any Throwable from the load is
                // swallowed, so this step cannot stop configuration.
                Class.forName("android.os.AsyncTask");
            } catch (final Throwable e) {
                // Ignore
            }
            // This local copy, built straight from the context, takes all the writes below. It
            // shadows the field, which is set later from the broker.
            final PushVideoPreferences preferences = new PushVideoPreferences(context);

            // Off by default. When the flag is on, the VM policy's penaltyDeath ends the process
            // on any leaked SQLite or closable object, on top of logging it.
            if (preferences.getBoolean("PREF_KEY_USE_STRICT_MODE", false)) {
                StrictMode
                        .setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                                .detectAll().penaltyLog().penaltyFlashScreen()
                                .penaltyDropBox()
                                .build());
                StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                        .detectLeakedSqlLiteObjects()
                        .detectLeakedClosableObjects()
                        .penaltyLog().penaltyDropBox()
                        .penaltyDeath().build());
            }

            // Looper.prepare throws if the thread already has a looper, so it runs only when
            // myLooper returns null.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }


            // A null endpoint or project key leaves the value already stored untouched rather than
            // clearing it.
            if (apiEndpoint != null) {
                preferences.setDomain(apiEndpoint);
            }

            if (projectKey != null) {
                preferences.setProjectKey(projectKey);
            }

            // Stored in whole seconds: 5,500 milliseconds becomes 5.
            preferences.setLong(
                    "PREF_KEY_DORMANCY",
                    System.currentTimeMillis() / 1000);

            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, String.format(Locale.US,
                        "Configuring selection strategy %d and presentation strategy %d", selectionMode, presentationMode));
            }

            preferences.setInt(
                    "CONTENT_SELECTION_STRATEGY",
                    selectionMode);

            preferences.setInt(
                    "CONTENT_PRESENTATION_STRATEGY",
                    presentationMode);

            if (targetClass != null) {
                preferences.setClass("VIDEO_PLAYER", targetClass);
            }

            // An existing broker is reused as it is. In that case selectionMode is still written
            // to preferences, but it does not choose the selection service here, because
            // initServices runs only for a newly created broker.
            serviceBroker = ServiceBroker.getInstance();

            if (serviceBroker == null) {
                serviceBroker = new ServiceBroker();
                // Set in context and choose implementation for the
                // selection strategy
                serviceBroker.initServices(context,
                        ServiceBroker.getSelectionServiceClass(selectionMode));
            }

            // Only mode 3 reaches the data access service. Mode 0, which initialize passes, skips
            // this block.
            if (presentationMode == 3) {
                // In-app presentation: enable downloads, disable notifications
                DataAccessService dataAccessService = Internal
                        .getDataAccessService();
                dataAccessService.refreshNotifications();
                dataAccessService.startVideoDownload();
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(TAG, "Download enabled and notifications disabled for in-app presentation mode");
                }
            }

            // register and ensureNotificationService both read this field, so it must be set
            // before they are called.
            this.preferences = serviceBroker.getService(PushVideoPreferences.class);
            // The Play services check runs only when register did not send an install request,
            // that is, when an access token is already stored.
            if (!register()) {
                ensureNotificationService();
            }
        } else if (LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "PVN disabled for API level " + Build.VERSION.SDK_INT);
        }
        } finally {
            lock.unlock();
        }
    }

    private void ensureNotificationService() {
        // Only a negative subscription id starts the Play services check. Zero or a positive id
        // leaves it alone.
        if (preferences.getSubscriptionId() < 0L) {
            serviceBroker.getService(PushVideoNotificationService.class)
                    .startPlayServicesCheck();
        }
    }

    private boolean register() {
        // A null or empty token counts as not registered. In that case the project key now stored
        // in preferences is sent with the install request and true is returned.
        final String accessToken = preferences.getAccessToken();
        if (accessToken == null || accessToken.isEmpty()) {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(TAG, "Registering Incoming Push SDK");
            }
            SessionService apiService = serviceBroker
                    .getService(SessionService.class);

            apiService.sendInstallRequest(preferences.getProjectKey());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Determine whether the SDK can be used on this device.
     *
     * @return true if SDK use is supported on this device.
     */
    public static boolean isSdkSupported() {
        // Uses the same API-level threshold as configure, so sendSessionEvent does nothing exactly
        // when configure would configure nothing.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    /**
     * The strategies logged here, 2 and 0, are the fixed values passed to configure below.
     */
    @SuppressWarnings("unchecked")
    public static void initialize(Context context, String apiEndpoint, String projectKey) {
        if(LogIncoming.enabled) {
            LogIncoming.logInfo(TAG, "Using selection strategy: 2");
            LogIncoming.logInfo(TAG, "Using presentation strategy: 0");
        }

        Sourse manager = new Sourse(context, apiEndpoint, projectKey);
        Class<? extends Activity> clazz = null;
        try {
            // The unchecked cast is not verified at runtime, so a class found by this name is
            // passed on whether or not it is an Activity.
            clazz = (Class<? extends Activity>) Class.forName("com.sytatec.au.uiframework.BottomBarVideoPlayer");
        }
        catch(ClassNotFoundException e) {
            LogIncoming.logError(TAG, "Default video player target class name is incorrect", e);
        }
        finally {
            // Because this call is in finally, configure runs even when the lookup fails. clazz is
            // then null, so no VIDEO_PLAYER class is stored.
            manager.configure(clazz, 2, 0);
        }
    }
}
