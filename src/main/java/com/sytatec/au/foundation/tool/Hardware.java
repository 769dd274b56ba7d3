/*
 * Exposes device state to the SDK as a registered service: Wi-Fi connectivity, battery level,
 * charging state and a 50 dp size in pixels. Once initialize has copied the broker's context and
 * registered this object with the TelephonyManager, it keeps the latest signal strength reading.
 * release, pause and onTick do nothing, and isBusy is always false, so under an inactive policy
 * startServices never ticks it. Missing permissions are logged, and they are reported to
 * SensationService unless the HTTP client's user agent marks a test environment.
 */
package com.sytatec.au.foundation.tool;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.sytatec.au.foundation.network.HttpRestClient;
import com.sytatec.au.foundation.service.IncomingServiceInterface;
import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.sdk.analytics.sensation.SensationService;

public class Hardware extends PhoneStateListener implements IncomingServiceInterface {
    public static final String logTag = "com.sytatec.au.foundation.tool.Hardware";
    private SignalStrength signalStrength;
    /**
     * Null until initialize runs. isWifiConnected, getBatteryLevel and isCharging depend on it.
     */
    public Context context;

    public Hardware() {

    }

    public final boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without ACCESS_NETWORK_STATE the check reports false instead of failing, after
        // hasPermission has logged and reported the gap.
        if (hasPermission("android.permission.ACCESS_NETWORK_STATE")) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (null != networkInfo) {
                // Only an active network of Wi-Fi type that is connected counts; any other active
                // network type gives false.
                if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                    return networkInfo.isConnected();
                }
            }
        }
        return false;
    }

    private boolean hasPermission(String permissionName) {
        boolean hasPermission = (context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
        if (!hasPermission) {
            if (LogIncoming.enabled) {
                LogIncoming.logWarning(logTag, "Permission not granted: " + permissionName);

            }

            ServiceBroker serviceBroker = ServiceBroker.getInstance();
            String userAgent = serviceBroker.getService(HttpRestClient.class).userAgent;
            // Missing permissions are not reported in test environments
            if (userAgent != null && (userAgent.contains("robolectric") || userAgent.contains("push_video_sdk"))) {
                return false;
            }
            serviceBroker.getService(SensationService.class).reportUnrecoverableError(
                    2017, permissionName, null
            );
        }
        return hasPermission;
    }

    public final int getBatteryLevel() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // A null receiver just returns the sticky battery intent. It is read on every call, so
        // the current state is reported.
        Intent batteryStatus = this.context.registerReceiver(null, intentFilter);
        int batteryLevel = -1;
        if (batteryStatus != null) {
            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // level*100 is divided as a double and then truncated: level 45 with scale 50 gives
            // 4500/50 = 90, and level 1 with scale 3 gives 33. Without a sticky battery intent the
            // result stays -1.
            batteryLevel = (int) (((double) (level * 100) / scale));
        }

        return batteryLevel;
    }

    public final boolean isCharging() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = this.context.registerReceiver(null, intentFilter);
        if (batteryStatus != null) {
            int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only USB and AC count. Every other EXTRA_PLUGGED value, such as wireless, and the -1
            // default give false.
            return chargePlug == BatteryManager.BATTERY_PLUGGED_USB ||
                    chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        } else {
            return false;
        }
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
        // Each telephony callback replaces the previous reading with the latest one.
        this.signalStrength = signalStrength;
    }

    public static int getFiftyDpSize(Context activityContext) {
        final float scale = activityContext.getResources().getDisplayMetrics().density;

        // Example: a density of 2.75 gives 137.5, which Math.round turns into 138 pixels.
        float fiftyDp = 50 * scale;
        return Math.round(fiftyDp);
    }

    @Override
    public final void release() {
        // N/A
    }

    @Override
    public final void initialize() {
        ServiceBroker host = ServiceBroker.getInstance();
        // Needs the broker's context already set, which initServices does before its initialize
        // loop.
        this.context = host.context;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registers this object as the listener, so signalStrength starts receiving telephony
        // updates.
        telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    @Override
    public final void pause() {
        // N/A
    }

    @Override
    public final void onTick() {
        // N/A
    }

    @Override
    public final boolean isBusy() {
        // Returning false keeps this service out of startServices when the policy is inactive.
        return false;
    }
}
