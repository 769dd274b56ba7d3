/*
 * Gathers device and user context (battery, network, geohash, headset and audio output,
 * orientation, screen and lock presence, time since the last incoming call, detected activities)
 * for the service framework. initialize pulls the event manager and Android context from
 * ServiceBroker and must run before the other instance methods use them. onTick keeps the headset
 * receiver registered, asks for a location fix and connects a Play Services client, whose
 * onConnected callback requests periodic activity updates; pause disconnects it. requestContext
 * resets a ContextMap to defaults, fills it on a new thread and hands it to the caller's
 * ContextResult through the event manager. getContextSnapshot is a static, synchronous alternative
 * that returns only int values.
 */
package com.sytatec.au.foundation.context;

import android.Manifest;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.DetectedActivity;
import com.sytatec.au.foundation.EventManager;
import com.sytatec.au.foundation.preference.PushVideoPreferences;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;
import com.sytatec.au.sdk.notification.NotificationBroadcastReceiver;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts both as a service driven through IncomingServiceInterface and as the connection listener
 * for its own GoogleApiClient, so the callbacks below receive events for apiClient.
 */
public class ContextCollectionService implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, IncomingServiceInterface{

    public static final String TAG = ContextCollectionService.class.getSimpleName();
    private Context context;
    private EventManager eventManager;

    @Override
    public final void initialize() {
        // onTick, requestContext and isLocationAccessEnabled read these fields, so they depend on
        // initialize having run first.
        eventManager = ServiceBroker.getInstance().getEventManager();
        this.context = ServiceBroker.getInstance().context;
        activities = new HashMap<>();
        highLevelContext = HighLevelContext.getInstance();
        List<String> contextHistory = new LinkedList<>();
        // Gives contextMap its default entries so the field is set even before the first
        // requestContext call.
        initDefaults();
        BroadcastReceiver r = new NotificationBroadcastReceiver();
        // The same receiver class is also the target of the activity-update PendingIntent built in
        // onConnected.
        context.registerReceiver(r, new IntentFilter(Intent.ACTION_SCREEN_ON));
    }

    @Override
    public final void onTick() {

        // register creates the receiver only the first time, so calling it on every tick registers
        // it once.
        HeadSetContext.register(context);
        LocationContext.requestLocation(context);

        try{
           // The client is built on the first tick and connected again on later ticks if needed;
           // the activity updates are requested once it connects, in onConnected.
           if(apiClient == null)
           apiClient = new GoogleApiClient.Builder(context)
                    .addApi(ActivityRecognition.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
            apiClient.connect();
        }catch (Error e){

        }
    }

    @Override
    public final void pause() {
       // The null check covers a pause that arrives before the first tick has built the client;
       // the client object is kept so a later onTick can connect it again.
       if(apiClient != null)
       apiClient.disconnect();
    }

    @Override
    public final void release() {

    }


    @Override
    public final boolean isBusy() {
        return true;
    }

    /**
     * Callback for requestContext; it receives the filled ContextMap, whose keys are CONTEXT_TYPE
     * constants rather than strings.
     */
    public interface ContextResult{
        void onResult(Map<CONTEXT_TYPE, Object> context);
    }

    /**
     * Get a context snapshot without waiting for a location/activity update.
     */
    public static Map<String, Integer> getContextSnapshot(){
        // Keys here are the lower-cased enum names, not mApiParameterName, so HOME is stored as
        // "home" and SSID_MD5 as "ssid_md5"; every value is an int read synchronously on the
        // caller's thread.
        Context context = ServiceBroker.getInstance().context;
        HighLevelContext highLevelContext = HighLevelContext.getInstance();
        Map<String, Integer> cm = new HashMap();

        int wifiState = NetworkContext.getWifiNetworkStatus(context);
        cm.put(CONTEXT_TYPE.WIFI_STATE.name().toLowerCase(Locale.US), wifiState);

        int boredom_level = highLevelContext.boredomLevel;
        cm.put(CONTEXT_TYPE.BOREDOM_LEVEL.name().toLowerCase(Locale.US), boredom_level);

        // Index 1 of the battery status array is the charging value; index 0 is used only by
        // requestContext.
        int charging = PowerContext.getBatteryStatus(context)[1];
        cm.put(CONTEXT_TYPE.CHARGING.name().toLowerCase(Locale.US), charging);

        int wwanState = NetworkContext.getMobileNetworkStatus(context);
        cm.put(CONTEXT_TYPE.WWAN_STATE.name().toLowerCase(Locale.US), wwanState);

        NetworkContext.TypeGen typeGen = NetworkContext.getTypeGen(context);
        cm.put(CONTEXT_TYPE.WWAN_GEN.name().toLowerCase(Locale.US), typeGen.generation);

        int at_home = HighLevelContext.getAtHomeStatus();
        cm.put(CONTEXT_TYPE.HOME.name().toLowerCase(Locale.US), at_home);

        int at_work = HighLevelContext.getAtWorkStatus();
        cm.put(CONTEXT_TYPE.AT_WORK.name().toLowerCase(Locale.US), at_work);

        int headphones = HeadSetContext.getHeadsetState();
        cm.put(CONTEXT_TYPE.HEADPHONES.name().toLowerCase(Locale.US), headphones);

        int orientation = Orientation.getOrientation(context);
        cm.put(CONTEXT_TYPE.ORIENTATION.name().toLowerCase(Locale.US), orientation);

        int primeTime = HighLevelContext.getHourOfDay();
        cm.put(CONTEXT_TYPE.HOUR.name().toLowerCase(Locale.US), primeTime);

        // The primeTime variable is reused for the day of week; the prime-time flag itself is read
        // from the HighLevelContext instance below.
        primeTime = HighLevelContext.getDayOfWeek();
        cm.put(CONTEXT_TYPE.DAY_OF_WEEK.name().toLowerCase(Locale.US), primeTime);

        int isprimetime = highLevelContext.primeTime;
        cm.put(CONTEXT_TYPE.PRIMETIME.name().toLowerCase(Locale.US), isprimetime);

        return cm;
    }

    /**
     * Resets the shared contextMap to defaults, then collects every value on a new thread and
     * posts the filled map to result. The thread writes into the map reference captured here, so a
     * later call that replaces the field with a fresh map does not disturb a map still being
     * filled. Values that cannot be read keep their defaults, because putContext drops nulls.
     */
    public final void requestContext(final ContextResult result) {
        initDefaults();
        final ContextMap<CONTEXT_TYPE, Object> contextMap = ContextCollectionService.this.contextMap;
        Thread contextThread = new Thread() {
            public void run() {
                Context context = ServiceBroker.getInstance().context;
                int[] batteryInformation = PowerContext.getBatteryStatus(context);
                LocationContext.requestLocation(context);

                if(contextMap == null) {
                    LogIncoming.logError(ContextCollectionService.class.getName(), "Uninitialized mContext");
                    return;
                }

                // Index 0 is divided by 100 to give a fraction, so a reading of 57 becomes 0.57.
                double batteryLevel = (float) batteryInformation[0] / 100.0;

                contextMap.putContext(CONTEXT_TYPE.BATTERY, batteryLevel);
                contextMap.putContext(CONTEXT_TYPE.CHARGING, batteryInformation[1]);

                // Running tasks are collected on old platforms only; the result is not stored
                HighLevelContext highLevelContext = ContextCollectionService.this.highLevelContext;
                LinkedList<String> contextHistory = new LinkedList<>();
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    ActivityManager am = (ActivityManager) highLevelContext.context.getSystemService(Context.ACTIVITY_SERVICE);
                    if (am != null) {
                        List<ActivityManager.RunningTaskInfo> runningTaskInfo = am.getRunningTasks(10);

                        for (int i = 0; i < runningTaskInfo.size(); i++) {
                            ActivityManager.RunningTaskInfo ti = runningTaskInfo.get(i);
                            if (ti.topActivity != null) {
                                contextHistory.add(ti.topActivity.getPackageName());
                            }
                        }
                    }
                }

                // getUserPresence yields 0, 1 or 2; userPresenceInterval is stored as it currently
                // stands, -1 by default.
                contextMap.putContext(CONTEXT_TYPE.USER_PRESENCE, getUserPresence());
                contextMap.putContext(CONTEXT_TYPE.USER_PRESENCE_INTERVAL, userPresenceInterval);

                // Get last incoming call information
                PushVideoPreferences prefs = ServiceBroker.getInstance().getService(PushVideoPreferences.class);

                long now = System.currentTimeMillis();
                // The store is opened before prefs.preferences is read for the timestamp on the
                // next line.
                prefs.openPreferences("PREFS_INCOMING");
                long last_call =  prefs.preferences.getLong("LAST_INCOMING_CALL_TIME", -1);

                // Stays -1 when no call was recorded; otherwise whole seconds since the call, so a
                // call 90,500 ms ago gives 90 because integer division drops the remainder.
                long time_from_last_call =  -1;
                if(last_call != -1){
                    time_from_last_call = (now - last_call) / 1000;
                }

                contextMap.putContext(CONTEXT_TYPE.TIME_FROM_LAST_INC_CALL, time_from_last_call);


                if(LogIncoming.enabled) {
                    LogIncoming.logDebug(TAG, "User presence: " + getUserPresence());
                }

                String geoHash = LocationContext.getGeohash();
                // A null geohash is written as "unknown" explicitly, the same value initDefaults
                // puts there.
                if (geoHash != null) {
                    contextMap.putContext(CONTEXT_TYPE.GEOHASH, geoHash);
                    if(LogIncoming.enabled) {
                        LogIncoming.logDebug(TAG, "GeoHash: " + geoHash);
                    }
                } else {
                    contextMap.putContext(CONTEXT_TYPE.GEOHASH, "unknown");
                }

                int wifiState = NetworkContext.getWifiNetworkStatus(context);
                contextMap.putContext(CONTEXT_TYPE.WIFI_STATE, wifiState);

                // SSID, BSSID and the home and work flags are gathered only when the Wi-Fi state
                // is above 1; otherwise HOME and AT_WORK keep their -1 defaults and no SSID keys
                // are written.
                if (wifiState > 1) {
                    String ssidHash = NetworkContext.getSsid(context);
                    if(ssidHash != null) {
                        int at_home = highLevelContext.getAtHomeStatus();
                        int at_work = highLevelContext.getAtWorkStatus();

                        contextMap.putContext(CONTEXT_TYPE.HOME, at_home);
                        contextMap.putContext(CONTEXT_TYPE.AT_WORK, at_work);
                        contextMap.putContext(CONTEXT_TYPE.SSID_MD5, ssidHash);
                    }else{
                        // Not valid ssid, not home
                        contextMap.putContext(CONTEXT_TYPE.HOME, -1);
                        contextMap.putContext(CONTEXT_TYPE.AT_WORK, -1);
                    }

                    // The SSID is read a second time for the plain WIFI_SSID key; if it is null,
                    // putContext skips it.
                    String ssid = NetworkContext.getSsid(context);
                    contextMap.putContext(CONTEXT_TYPE.WIFI_SSID, ssid);

                    String bssid = NetworkContext.getBssid(context);
                    contextMap.putContext(CONTEXT_TYPE.WIFI_BSSID, bssid);
                }

                int wwanState = NetworkContext.getMobileNetworkStatus(context);
                contextMap.putContext(CONTEXT_TYPE.WWAN_STATE, wwanState);
                NetworkContext.TypeGen typeGen = NetworkContext.getTypeGen(context);

                String network_carrier = null;
                String network_sim_carrier = null;

                // The cell id requires both a mobile state above 1 and coarse location permission;
                // if either is missing, WWAN_ID is absent from the map.
                if (wwanState > 1) {
                    if (ContextCollectionService.this.context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        String network_id = NetworkContext.getCellId(context);
                        contextMap.putContext(CONTEXT_TYPE.WWAN_ID, network_id);
                    }
                }

                // Type and generation are stored whatever the mobile state is.
                contextMap.putContext(CONTEXT_TYPE.WWAN_TYPE, typeGen.type);
                contextMap.putContext(CONTEXT_TYPE.WWAN_GEN, typeGen.generation);

                // Getting carrier information
                network_sim_carrier = NetworkContext.getSimOperatorName(context);
                network_carrier = NetworkContext.getOperatorName(context);

                contextMap.putContext(CONTEXT_TYPE.WWAN_CARRIER, network_carrier);
                contextMap.putContext(CONTEXT_TYPE.WWAN_SIM_CARRIER, network_sim_carrier);

                int headphones = HeadSetContext.getHeadsetState();
                contextMap.putContext(CONTEXT_TYPE.HEADPHONES, headphones);
                // One output-device lookup feeds both the device type and the product name, so the
                // two describe the same device.
                AudioDeviceInfo config = AudioContext.findOutputDevice(context);

                String deviceType = AudioContext.getDeviceType(config);
                boolean isPlaying = AudioContext.isMusicActive(context);
                double volume = AudioContext.getMusicVolumeRatio(context);
                String deviceProductName = AudioContext.getDeviceProductName(config);

                contextMap.putContext(CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_TYPE, deviceType);
                contextMap.putContext(CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_IS_PLAYING, isPlaying);
                contextMap.putContext(CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_VOLUME, volume);
                contextMap.putContext(CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_NAME, deviceProductName);

                int orientation = Orientation.getOrientation(context);

                contextMap.putContext(CONTEXT_TYPE.ORIENTATION, orientation);
                // ACTIVITY is attached only when activities has entries, so it is absent rather
                // than empty otherwise; the map is stored by reference, so later changes to
                // activities show up in the delivered result.
                if (!activities.isEmpty()) {
                    contextMap.putContext(CONTEXT_TYPE.ACTIVITY, activities);
                }
                // LANGUAGES holds a one-element list with the default locale's language code.
                contextMap.putContext(CONTEXT_TYPE.LANGUAGES, Arrays.asList(Locale.getDefault().getLanguage()));

                // Takes this request's map for delivery to the callback.
                final Map snapshot = contextMap;

                // The result is handed to the event manager's scheduleTask with a delay of 0
                // instead of calling result directly from contextThread.
                eventManager.scheduleTask(new Runnable() {

                    @Override
                    public void run() {
                        result.onResult(snapshot);
                    }
                }, 0);
            }
        };
        contextThread.start();
    }

    /**
     * Builds a fresh ContextMap holding fallback values (-1, -1.0, false or "unknown") for keys
     * requestContext may fail to fill. Replacing the map instead of clearing it leaves maps
     * already given to callbacks intact.
     */
    private void initDefaults() {
        contextMap = new ContextMap<>();
        contextMap.putContext(CONTEXT_TYPE.GEOHASH, "unknown");
        contextMap.putContext(CONTEXT_TYPE.ORIENTATION, -1);
        contextMap.putContext(CONTEXT_TYPE.BATTERY, -1);
        contextMap.putContext(CONTEXT_TYPE.CHARGING, -1);
        contextMap.putContext(CONTEXT_TYPE.HEADPHONES, -1);
        contextMap.putContext(CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_TYPE, "unknown");
        contextMap.putContext(CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_IS_PLAYING, false);
        contextMap.putContext(CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_VOLUME, -1D);
        contextMap.putContext(CONTEXT_TYPE.AUDIO_OUTPUT_DEVICE_NAME, "unknown");
        contextMap.putContext(CONTEXT_TYPE.USER_PRESENCE, -1);
        contextMap.putContext(CONTEXT_TYPE.HOME, -1);
        contextMap.putContext(CONTEXT_TYPE.AT_WORK, -1);
        contextMap.putContext(CONTEXT_TYPE.USER_PRESENCE, -1);
        contextMap.putContext(CONTEXT_TYPE.USER_PRESENCE_INTERVAL, -1);
    }

    /**
     * Created lazily in onTick and reused across pause and reconnect.
     */
    private GoogleApiClient apiClient;
    /**
     * Activity names mapped to values; initialize creates it empty, and requestContext attaches it
     * as ACTIVITY only when it is non-empty.
     */
    public Map<String, Double> activities;
    private HighLevelContext highLevelContext;
    /**
     * Reported as USER_PRESENCE_INTERVAL; stays -1 unless assigned.
     */
    long userPresenceInterval = -1;

    /**
     * Keys of the context map; each constant also carries a separate parameter name in
     * mApiParameterName, which for some keys differs from the enum name, for example HOME is
     * "at_home" and SSID_MD5 is "wifi_ssid_md5".
     */
    public enum CONTEXT_TYPE {
        HOUR("hour"),
        DAY_OF_WEEK("day_of_week"),
        WIFI_STATE("wifi_state"),
        WIFI_BSSID("wifi_bssid"),
        SSID_MD5("wifi_ssid_md5"),
        WIFI_SSID("wifi_ssid"),
        WWAN_TYPE("wwan_type"),
        WWAN_GEN("wwan_gen"),
        WWAN_STATE("wwan_state"),
        WWAN_ID("wwan_id"),
        WWAN_CARRIER("wwan_carrier"),
        WWAN_SIM_CARRIER("wwan_simco"),
        GEOHASH("geohash"),
        ACTIVITY("activity"),
        ORIENTATION("orientation"),
        BATTERY("battery"),
        HOME("at_home"),
        AT_WORK("at_work"),
        CHARGING("charging"),
        HEADPHONES("headphones"),
        USER_PRESENCE("user_presence"),
        AUDIO_OUTPUT_DEVICE_TYPE("audioOutDeviceType"),
        AUDIO_OUTPUT_DEVICE_IS_PLAYING("audioOutDeviceIsPlaying"),
        AUDIO_OUTPUT_DEVICE_VOLUME("audioOutDeviceVolume"),
        AUDIO_OUTPUT_DEVICE_NAME("audioOutDeviceName"),
        USER_PRESENCE_INTERVAL("user_presence_interval"),
        TIME_FROM_LAST_INC_CALL("time_from_last_incoming_call"),
        BOREDOM_LEVEL("boredom_level"),
        PRIMETIME("primetime"),
        LANGUAGES("languages");

        public String mApiParameterName;

        CONTEXT_TYPE(String name) {
            mApiParameterName = name;
        }
    }

    /**
     * Once the client connects, activity updates are requested every 300000 ms (five minutes) and
     * delivered as broadcasts to NotificationBroadcastReceiver. Request code 1 with
     * FLAG_UPDATE_CURRENT makes repeated connects reuse and refresh the same PendingIntent, and
     * FLAG_MUTABLE lets the system add the result extras. Exceptions are swallowed, so a failed
     * request leaves no updates without reporting it.
     */
    @Override
    public final void onConnected(Bundle bundle) {
        Intent intent = new Intent(context, NotificationBroadcastReceiver.class);
        PendingIntent contextPendingIntent = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        try {
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient,
                    300000, contextPendingIntent);
        } catch (Exception e) {}
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public final void onConnectionSuspended(int i) {
    }

    /**
     * A raw HashMap whose putContext ignores null values, so a failed lookup leaves the earlier
     * default in place; for example putContext(GEOHASH, null) keeps "unknown".
     */
    class ContextMap<K, V> extends HashMap {
        public void putContext(CONTEXT_TYPE key, V value) {
            if (value != null) {
                super.put(key, value);
            }
        }
    }
    private ContextMap<CONTEXT_TYPE, Object> contextMap;

    /**
     * Returns false when neither coarse nor fine location permission is granted; with at least one
     * granted, the LOCATION_ACCESS_ENABLED default preference decides, and it counts as true when
     * it was never set.
     */
    public final boolean isLocationAccessEnabled() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("LOCATION_ACCESS_ENABLED", true);

    }

    /**
     * Screen state comes from isInteractive on KITKAT_WATCH and later and from isScreenOn before
     * that. The lock state is checked only on JELLY_BEAN and later with a KeyguardManager;
     * otherwise the result is only 0 or 1. For example, a screen that is on with the keyguard
     * locked gives 2.
     */
    public static int getUserPresence(){
        KeyguardManager myKM = (KeyguardManager) ServiceBroker.getInstance().context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager myPM = (PowerManager) ServiceBroker.getInstance().context.getSystemService(Context.POWER_SERVICE);

        // 0: screen off, 1: device active, 2: lock screen
        int presence = 0;

        boolean screenOn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = myPM.isInteractive();
        } else {
            screenOn = myPM.isScreenOn();
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && myKM != null) {
            if(screenOn) {
                if(myKM.isKeyguardLocked()) {
                    // Locked screen
                    presence = 2;
                }else{
                    // Device is active
                    presence = 1;
                }
            }
        }else{
            if(screenOn) {
                presence = 1;
            }
        }
        if(LogIncoming.enabled) {
            LogIncoming.logDebug(TAG, "User presence: " + presence);
        }
        return presence;
    }


    /**
     * Maps a DetectedActivity constant to a lower-case label; any value outside the eight listed
     * cases returns "none", which differs from the "unknown" returned for UNKNOWN.
     */
    public static String getActivityName(int detected_activity){
        switch ( detected_activity ) {
            case DetectedActivity.IN_VEHICLE:
                return "automotive";
            case DetectedActivity.ON_BICYCLE:
                return "bicycle";
            case DetectedActivity.ON_FOOT:
                return "on_foot";
            case DetectedActivity.RUNNING:
                return "running";
            case DetectedActivity.STILL:
                return "stationary";
            case DetectedActivity.TILTING:
                return "tilting";
            case DetectedActivity.WALKING:
                return "walking";
            case DetectedActivity.UNKNOWN:
                return "unknown";
        }
        return "none";
    }

}
