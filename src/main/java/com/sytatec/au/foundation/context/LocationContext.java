package com.sytatec.au.foundation.context;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.sytatec.au.foundation.service.ServiceBroker;
import com.sytatec.au.foundation.tool.LogIncoming;

import java.util.Timer;
import java.util.TimerTask;

import org.solrivel.GeoHashUtils;

/**
 * Requests network location updates and keeps the best last known location.
 */
public class LocationContext {
	/**
	 * Static, so the last fix survives when requestLocation replaces the instance.
	 */
	private static LocationContext instance = null;
	private LocationManager locationManager = null;
	private static Location lastLocation = null;
	private long lastLocationTime = 0;
    private static final String tag = LocationContext.class.getSimpleName();
    private boolean locationActive = false;
    private ContextCollectionService collectionService;


    /**
     * Any update clears locationActive, so the timeout task does nothing afterwards. Only a fix
     * judged better replaces lastLocation and refreshes lastLocationTime.
     */
    LocationListener locationListener = new LocationListener() {
        public void onLocationChanged(Location location) {
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(tag, "mLocationActive true, got update");
            }
            locationActive = false;
            if (isBetterLocation(location, lastLocation)) {
                lastLocation = location;
                if (LogIncoming.enabled) {
                    LogIncoming.logDebug(tag, "isBetterLocation TRUE");
                }
                locationActive = false;
                lastLocationTime = System.currentTimeMillis();
            }
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(tag, "Network location provider status changed to " + status);
            }
            if(status == LocationProvider.OUT_OF_SERVICE) {
                if (LogIncoming.enabled) {
                    LogIncoming.logDebug(tag, "Net location Out of service");
                }
            }
            else if(status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
                LogIncoming.logInfo(tag, "Net location temporarily unavailable");
            }
        }

        public void onProviderEnabled(String provider) {
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(tag, "Network location enabled");
            }

        }

        public void onProviderDisabled(String provider) {
            if (LogIncoming.enabled) {
                LogIncoming.logDebug(tag, "Network location disabled");
            }
        }
    };


    /**
     * The fix is requested on a new thread, so the constructor returns at once.
     */
    private LocationContext(final Context context)
	{

        collectionService = ServiceBroker.getInstance().getService(ContextCollectionService.class);
        Thread networkLocationThread = new Thread() {
            public void run() {
                if (locationActive) {
                    if (LogIncoming.enabled) {
                        LogIncoming.logDebug(tag, "mLocationActive already true, exiting");
                    }
                    return;
                }
                if (LogIncoming.enabled) {
                    LogIncoming.logDebug(tag, "mLocationActive false, starting listener");
                }
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null)
                    return;
                // Register the listener with the Location Manager to receive location updates
                if (Build.VERSION.SDK_INT > 8) {
                    try {
                        // The update is delivered on the main Looper, since this thread never loops.
                        // prepare throws if a Looper already exists; that is only logged.
                        Looper.prepare();
                    }
                    catch (Exception ex) {
                        LogIncoming.logWarning(tag, "Looper prepare failed", ex);
                    }

                    try {
                        // Nothing is requested unless location access is enabled in the collection
                        // service and the network provider is on. locationActive then stays false.
                        if (collectionService.isLocationAccessEnabled() && locationManager.isProviderEnabled(
                                LocationManager.NETWORK_PROVIDER)) {
                            // Set before the request, since a cached update may be delivered on the
                            // main thread at once. It is cleared again if the request throws.
                            locationActive = true;
                            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, locationListener, Looper.getMainLooper());
                            // After 30 s with no update, listening stops and the last known
                            // network location is stored. It is stored without the
                            // isBetterLocation comparison and without updating lastLocationTime.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    timer.cancel();
                                    if (locationActive) {
                                        locationManager.removeUpdates(locationListener);
                                        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                        if (location != null) {
                                            lastLocation = location;
                                        }
                                        if (LogIncoming.enabled) {
                                            LogIncoming.logDebug(tag, "mLocationActive setting to false after timeout, recording last known location");
                                        }
                                        locationActive = false;
                                    } else if (LogIncoming.enabled) {
                                        LogIncoming.logDebug(tag, "mLocationActive already false before timeout");
                                    }
                                }
                            }, 30000);
                        }
                    } catch (Exception ex) {
                        locationActive = false;
                        if (LogIncoming.enabled) {
                            LogIncoming.logWarning(tag, "Location update request failed", ex);
                        }
                    }
                }
            }
        };
        networkLocationThread.start();
	}
	
	
	public static void requestLocation(Context context) {
		// A new request is made only when there is no instance, or the previous request is
		// finished and no better fix was recorded in the last 300,000 ms (five minutes). A timeout
		// fallback leaves lastLocationTime unchanged, so it does not hold off the next request.
		if (instance == null || ((!instance.locationActive && System.currentTimeMillis() - instance.lastLocationTime > 300000))) {	// five minutes
            instance = new LocationContext(context);
        }
    }

    /**
     * Obtains the geohash of a location.
     * @return the geohash of a Location.
     *
     * A geohash of a latitude/longitude pair provides an interesting property: it allows you to contruct a
     * set of strings representing latitude/longitude coordinates in which you can compare the distance between 2 points
     * by simple inspection.
     */

	public static String getGeohash() {
		// Null until a fix has been stored.
		if (lastLocation == null)
			return null;
		return GeoHashUtils.encode(lastLocation.getLatitude(), lastLocation.getLongitude());
	}

    /** Determines whether one Location reading is better than the current Location fix
      * @param location  The new Location that you want to evaluate
      * @param currentBestLocation  The current Location fix, to which you want to compare the new one
      */
    static boolean isBetterLocation(Location location, Location currentBestLocation) {
        // 1000 * 60 * 5 = 300,000 ms, which is five minutes.
        final int TWO_MINUTES = 1000 * 60 * 5;
        if (currentBestLocation == null) {
            return true;
        }
        // For example, a fix 6 minutes newer wins regardless of accuracy, and one 6 minutes older
        // always loses.
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        boolean isNewer = timeDelta > 0;
        if (isSignificantlyNewer) {
            return true;
        }
        else if (isSignificantlyOlder) {
            return false;
        }
        // Accuracy is a radius in metres, so lower is better. The difference is truncated to int,
        // so 50.4 against 50.0 gives 0 and counts as equally accurate.
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        String locationProvider = location.getProvider();
        String bestLocationProvider = currentBestLocation.getProvider();
        // Null-safe comparison: two null providers count as the same provider.
        boolean isFromSameProvider = locationProvider == null? bestLocationProvider == null: locationProvider.equals(bestLocationProvider);
        // Within the time window, a more accurate fix wins even if it is older. Otherwise a newer
        // fix wins if it is no less accurate, or if it is from the same provider and at most 200 m
        // less accurate.
        if (isMoreAccurate) {
            return true;
        }
        else if (isNewer && !isLessAccurate) {
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }
}
