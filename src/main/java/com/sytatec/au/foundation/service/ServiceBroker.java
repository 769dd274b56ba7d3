/*
 * Holds the process-wide registry of SDK services, keyed by class, and drives their lifecycle.
 * initServices stores the context, builds and registers each service unless one is already
 * present, calls initialize on all of them, then startServices ticks them. Starting is guarded by
 * the running flag and by the policy's active state. stopServices pauses the services, and
 * shutdown also unregisters the activity lifecycle monitor, resets the API service locator and
 * clears the static instance. The remaining helpers serve the services: alarm-driven broadcasts to
 * the notification receiver, private file storage of encoded responses, and the mapping from a
 * selection strategy number to a content selection class.
 */
package com.sytatec.au.foundation.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.account.SessionService;
import com.sytatec.au.foundation.contentselection.BlendedPVNContentSelectionService;
import com.sytatec.au.foundation.contentselection.ContentSelectionService;
import com.sytatec.au.foundation.contentselection.PVNContentSelectionService;
import com.sytatec.au.foundation.contentselection.PooledContentSelectionService;
import com.sytatec.au.foundation.context.ContextCollectionService;
import com.sytatec.au.foundation.database.DataService;
import com.sytatec.au.foundation.encodable.ApiResponse;
import com.sytatec.au.foundation.encodable.Encodable;
import com.sytatec.au.foundation.encodable.EncodingUtils;
import com.sytatec.au.foundation.feed.PushVideoFeedService;
import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.policy.PolicyService;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.scoring.ScoringService;
import com.sytatec.au.foundation.tool.Hardware;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.analytics.sensation.SensationService;
import com.sytatec.au.sdk.notification.NotificationBroadcastReceiver;
import com.sytatec.au.sdk.notification.PushVideoNotificationService;
import com.sytatec.au.sdk.prefetch.AndroidDownloadManager;
import com.sytatec.au.sdk.prefetch.PushVideoDownloadService;
import com.sytatec.pvnsdkimpl.DataAccessServiceImpl;
import com.sytatec.pvnsdkimpl.IncomingApiServiceLocator;
import com.sytatec.pvnsdkimpl.PushVideoInternal;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ServiceBroker {
    /**
     * Single shared broker. Every constructor call sets it, so the most recently constructed
     * broker wins, and shutdown clears it.
     */
    private static ServiceBroker instance;
    /**
     * Set by initServices before the initialize loop. Hardware reads it from here during
     * initialize, and the file, alarm and display helpers need it to be non-null.
     */
    public Context context;
    private IncomingApiServiceLocator serviceLocator;
    /**
     * Keyed by the class passed at registration, which is often a base type such as
     * ContentSelectionService rather than the concrete class. The first registration for a key is
     * kept.
     */
    private Map<Class<? extends IncomingServiceInterface>, IncomingServiceInterface> services = new HashMap<>();
    private AppForegroundBackgroundMonitor foregroundMonitor;
    /**
     * True between startServices and stopServices. It stops a second startServices call from
     * ticking the services again.
     */
    private boolean running;
    public static final String logTag = "ServiceBroker";

    public ServiceBroker() {
        instance = this;
    }

    public static ServiceBroker getInstance() {
        return instance;
    }

    /**
     * Does not construct a broker itself. When none exists it builds a PushVideoInternal and runs
     * its permission check, then returns whatever instance holds afterwards, which is null unless
     * that path created a broker.
     */
    public static ServiceBroker getOrCreate(Context context) {
        if (instance == null) {
            PushVideoInternal pvnInternal = new PushVideoInternal(context);

            pvnInternal.checkPermissions();
        }
        return instance;
    }

    /**
     * Same bootstrap as getOrCreate, but it returns nothing and does nothing once an instance
     * exists.
     */
    public static void initialize(Context context) {
        if (instance == null) {
            PushVideoInternal pvnInternal = new PushVideoInternal(context);
            pvnInternal.checkPermissions();
        }
    }

    /**
     * Unchecked cast. It returns null when nothing is registered under exactly this key; for
     * example, asking for PVNContentSelectionService.class instead of
     * ContentSelectionService.class finds nothing.
     */
    public final <T extends IncomingServiceInterface> T getService(Class<T> serviceName) {
        return (T) services.get(serviceName);
    }

    public final void initServices(Context context, Class<? extends ContentSelectionService> selectionServiceClass) {
        // Hardware.initialize reads the broker's context, so it must be set before the initialize
        // loop below.
        this.context = context;

        // register the Event Manager
        registerService(EventManager.class, new EventManager());

        // register the HTTP REST client, if it hasn't been registered already.
        if (!services.containsKey(HttpRestClient.class)) {
            registerService(HttpRestClient.class, new HttpRestClient());
        }
        // then register the remaining services
        registerService(AndroidDownloadManager.class, new AndroidDownloadManager(context));
        registerService(SessionService.class, new SessionService(context));
        registerService(PolicyService.class, new PolicyService(context));
        registerService(PushVideoNotificationService.class, new PushVideoNotificationService(context));
        registerService(PushVideoFeedService.class, new PushVideoFeedService());
        registerService(PushVideoDownloadService.class, new PushVideoDownloadService(context));
        registerService(SensationService.class, new SensationService());
        registerService(ScoringService.class, new ScoringService());
        registerService(ContextCollectionService.class, new ContextCollectionService());
        try {
            // The selection class is instantiated reflectively through its no-argument
            // constructor. If that fails the error is only logged and no ContentSelectionService
            // is registered, so later lookups of it return null.
            registerService(ContentSelectionService.class, selectionServiceClass.newInstance());
        } catch (Exception e) {
            if (LogIncoming.enabled) {
                LogIncoming.logError(logTag, "Unable to instantiate content selection service", e);
            }
        }
        // DataService, PushVideoPreferences and Hardware are added only if absent, so instances
        // already in the map are kept.
        if (!services.containsKey(DataService.class)) {
            registerService(DataService.class, new DataService());
        }

        if (!services.containsKey(PushVideoPreferences.class)) {
            registerService(PushVideoPreferences.class, new PushVideoPreferences(context));
        }

        if (!services.containsKey(Hardware.class)) {
            registerService(Hardware.class, new Hardware());
        }

        // initialize every registered service
        for (IncomingServiceInterface service : services.values()) {
            // HashMap iteration has no fixed order, so services are initialized in no guaranteed
            // sequence relative to each other.
            service.initialize();
        }

        if (LogIncoming.enabled) {
            LogIncoming.logInfo(logTag, "All services configured");
        }

        // Starting looks up PolicyService, which is registered above. This is why startServices
        // must not run before initServices.
        startServices();
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(logTag, "Service Broker initialized and all services started");
        }

        serviceLocator = IncomingApiServiceLocator.getInstance();
        // An existing locator is kept. A new one backed by DataAccessServiceImpl is created only
        // when none is set.
        if (serviceLocator == null) {
            IncomingApiServiceLocator.initialize(new DataAccessServiceImpl());
        }

        // register the lifecycle monitor
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The monitor is registered only for an Application context. With any other context,
            // foregroundMonitor stays null and no lifecycle callbacks are registered.
            if (this.context instanceof Application) {
                foregroundMonitor = new AppForegroundBackgroundMonitor();
                ((Application) this.context).registerActivityLifecycleCallbacks(foregroundMonitor);
            } else {
                LogIncoming.logError(logTag, "Context provided by the host application is not the application context");
            }
        }
    }

    // activate the services. If the policy is inactive, only services for which isBusy() is true
    // are started.
    public final void startServices() {
        // Example: if the policy is inactive and two services report isBusy, only those two get
        // onTick. A later call does nothing until stopServices clears running.
        if (!running) {

            PolicyService policyService = this.getService(PolicyService.class);
            // Throws NullPointerException if no PolicyService is registered, that is, before
            // initServices has run.
            boolean policyActive = policyService.getPolicy().active;

            if (policyActive) {
                for (IncomingServiceInterface service : services.values()) {
                    service.onTick();
                }
                if (LogIncoming.enabled) {
                    LogIncoming.logInfo(logTag, "All services have been started");
                }
            } else {
                for (IncomingServiceInterface service : services.values()) {
                    // does this service need to be run?
                    if (service.isBusy()) {
                        service.onTick();
                    }
                }
                if (LogIncoming.enabled) {
                    LogIncoming.logWarning(logTag, "Policy set to inactive. Started selected services");
                }
            }
        } else {
            if (LogIncoming.enabled) {
                LogIncoming.logInfo(logTag, "Call to ServiceBroker.start() ignored. Already running");
            }
        }

        // Set even when only busy services were ticked. The others are not ticked by a later call
        // until stopServices has cleared the flag.
        running = true;
    }

    // register a service unless one is already registered for the class
    private void registerService(Class<? extends IncomingServiceInterface> serviceClass, IncomingServiceInterface service) {
        if (!services.containsKey(serviceClass)) {
            services.put(serviceClass, service);
        }
    }

    public final EventManager getEventManager() {
        return getService(EventManager.class);
    }

    public final String getPreferenceString() {
        // Delegates to PushVideoPreferences.getAccessToken, so initServices must have registered
        // preferences first.
        return getService(PushVideoPreferences.class).getAccessToken();
    }

    /*
     * Schedules a broadcast to be run at the specified time.
     */
    public final void scheduleBroadcast(long time, String action, boolean cancelFirst) {
        // time is wall-clock milliseconds since the epoch, as AlarmManager.RTC expects. RTC alarms
        // do not wake a sleeping device; they are delivered when it next wakes.
        AlarmManager am = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent broadcastIntent = this.createBroadcastIntent(action, this.context);
        // The pending intent is built only from the action and the receiver, so cancelling removes
        // any alarm already set for the same action.
        if (cancelFirst) {
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(logTag, "Cancelled scheduled broadcast: " + action);
            }
            am.cancel(broadcastIntent);
        }
        am.set(AlarmManager.RTC, time, broadcastIntent);
        if (LogIncoming.enabled) {
            LogIncoming.logWarning(logTag, "Scheduled broadcast at " + new Date(time) + ": " + action);
        }

    }

    /*
     * Create a pending intent for a given broadcast action, targeting the notification
     * broadcast receiver.
     */
    public final PendingIntent createBroadcastIntent(String action, Context context) {
        Intent broadcastIntent = new Intent(context, NotificationBroadcastReceiver.class);
        broadcastIntent.setAction(action);
        // Request code 0 and the fixed receiver mean one pending intent per action: repeated calls
        // return the same one, updated in place by FLAG_UPDATE_CURRENT. The PendingIntent is made
        // from the broker's context, not from the argument.
        return PendingIntent.getBroadcast(this.context, 0, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    // release every registered service
    public final void onAppForeground() {
        // Leaves the running flag unchanged.
        for (IncomingServiceInterface service : services.values()) {
            service.release();
        }
    }

    /*
     * Pause all registered services.
     */
    public final void stopServices() {
        // Every service is paused regardless of policy. Clearing running lets a later
        // startServices tick them again.
        for (IncomingServiceInterface service : services.values()) {
            service.pause();
        }
        if (LogIncoming.enabled) {
            LogIncoming.logInfo(logTag, "All services have been stopped");
        }
        running = false;
    }

    /*
     * Stop all services on shutdown. This resets the service broker instance.
     */
    public static void shutdown() {
        // With no broker, shutdown still resets the service locator and leaves instance null.
        if (instance != null) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                if (instance.context instanceof Application) {
                    if (instance.foregroundMonitor != null) {
                        ((Application) instance.context).unregisterActivityLifecycleCallbacks(instance.foregroundMonitor);
                    } else {
                        LogIncoming.logError(logTag, "Context provided by the host application is not the application context");
                    }
                } else {
                    LogIncoming.logError(logTag, "Context provided by the host application is not the application context");
                }
            }
            // Services are paused before the static instance is cleared, so getInstance still
            // returns this broker while they pause.
            instance.stopServices();
        }
        IncomingApiServiceLocator.reset();
        // After this, getInstance returns null until a new broker is constructed; getOrCreate or
        // initialize will then bootstrap one again.
        ServiceBroker.instance = null;
    }

    public final void writeToFile(String filename, String fileContents) {
        FileOutputStream os = null;
        try {
            // MODE_PRIVATE replaces any existing file of that name in the app's private files
            // directory instead of appending to it.
            os = context.openFileOutput(filename, Context.MODE_PRIVATE);
            os.write(fileContents.getBytes("UTF-8"));
        } catch (Exception e) {
            if (LogIncoming.enabled) {
                LogIncoming.logError(logTag, "Unable to store data: " + fileContents);
            }
            // After logging, the failure is reported to SensationService under code 2015.
            getService(SensationService.class).reportException(2015, e);
        } finally {
            try {
                if (os != null) os.close();
            } catch (IOException e) {
                // A failed close is ignored, because the write has already either succeeded or
                // been reported.
                return;
            }
        }
    }

    public final Encodable readFromFile(String filename, Class<? extends ApiResponse> responseClass) {
        FileInputStream fis = null;
        try {
            try {
                // A missing file surfaces as FileNotFoundException. Like a parse failure, it is
                // caught below and yields null.
                fis = context.openFileInput(filename);
                return EncodingUtils.parseResponse(fis, responseClass);
            } catch (Exception e) {
                if (LogIncoming.enabled) {
                    LogIncoming.logError(logTag, "Stored data could not be loaded", e);
                }
                return null;
            }
        } finally {
            try {
                // Close errors are swallowed so they never replace the parsed result or the null.
                if (fis != null) fis.close();
            } catch (IOException e) {
            }

        }
    }

    public final Display getDisplay() {
        // Uses the broker's context, so initServices must have run.
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /**
     * Gets the class which implements the specified selection strategy
     *
     * @param selectionStrategy The selection strategy to use
     * @return The class implementing the specified selection strategy
     */
    public static Class<? extends ContentSelectionService> getSelectionServiceClass(int selectionStrategy) {
        Class<? extends ContentSelectionService> strategyClass;

        // Example: 1 maps to BlendedPVNContentSelectionService, while 3 or -1 throws
        // IllegalArgumentException before initServices ever sees it.
        switch (selectionStrategy) {
            case 0:
                strategyClass = PVNContentSelectionService.class;
                break;
            case 2:
                strategyClass = PooledContentSelectionService.class;
                break;
            case 1:
                strategyClass = BlendedPVNContentSelectionService.class;
                break;
            default:
                throw new IllegalArgumentException("Invalid selection strategy: " + selectionStrategy);
        }

        return strategyClass;
    }

}
