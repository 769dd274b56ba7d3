package au.com.dallazo;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import androidx.work.impl.WorkManagerInitializer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The host's part: the device that the app's start and the tests that need it stand for, which
 * Robolectric leaves out. The manifest's normal permissions are granted (as at install; Robolectric
 * grants them once the app exists, before the SDK's first read of them after its start), Wi-Fi is
 * connected, the battery is at 80% (unplugged, discharging), 4 GB of storage are free and the manifest's
 * WorkManager provider is created, as Android creates a manifest's providers. With the shadows
 * PlayServicesShadow and PlayServicesUtilShadow (Play services answering both checks) and
 * DownloadManagerShadow (a download manager that fetches) in the test's Config.
 * WorkManager starts once per JVM, so a JVM runs one start.
 */
public final class Device {

    /** The manifest's permissions of protection level normal, which Android grants at install. */
    private static final String[] NORMAL_PERMISSIONS = {
        Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
        Manifest.permission.ACCESS_WIFI_STATE, "android.permission.DOWNLOAD_WITHOUT_NOTIFICATION",
        Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_MEDIA_PLAYBACK,
        Manifest.permission.RECEIVE_BOOT_COMPLETED, Manifest.permission.WAKE_LOCK};

    private Device() {
    }

    /** Creates the manifest's Application on this device (the test class runs with LazyApplication ON). */
    public static Application startApp() {
        ShadowStatFs.registerStats("/", 2 * 1024 * 1024, 1024 * 1024, 1024 * 1024);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(NORMAL_PERMISSIONS);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(wifi);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        Robolectric.setupContentProvider(WorkManagerInitializer.class);
        return app;
    }
}
