/*
 * Starts one location request when fine-location permission is granted, preferring GPS, then
 * network, and otherwise delivering a fixed 0,0 location at once through a new
 * GpsLocationListener. It returns 0 for GPS and 1 for network; it returns 2 when no request was
 * registered.
 */
package net.jalnero.junos.pulse.android.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import java.util.Calendar;

import net.jalnero.junos.pulse.android.util.FileLogger;

public final class LocationHelper {
    static int requestLocation(Context context, Handler handler) {
        // Stays 2 unless a provider request is registered; e.g. permission granted with both
        // providers disabled sends the fallback location and still returns 2, as does a missing
        // permission or location manager.
        int result = 2;
        PackageManager packageManager = context.getPackageManager();
        if (packageManager.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) ==
            PackageManager.PERMISSION_GRANTED) {
            FileLogger.logDebug("ACCESS_FINE_LOCATION is granted");
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                GpsLocationListener locationListener = new GpsLocationListener(locationManager, context, handler);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Zero minimum time and distance ask for every update; the listener removes
                    // itself on its first fix, and startTimeout sends the fallback location if
                    // none comes in time.
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                    locationListener.setProvider(LocationManager.GPS_PROVIDER);
                    locationListener.startTimeout();
                    result = 0;
                } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    locationListener.setProvider(LocationManager.NETWORK_PROVIDER);
                    locationListener.startTimeout();
                    result = 1;
                } else { // No location provider. Fall back to a fixed location
                    Location location = new Location("N/A");
                    location.setLatitude(0.0);
                    location.setLongitude(0.0);
                    location.setTime(Calendar.getInstance().getTimeInMillis());
                    // No timeout is started on this path because delivery happens immediately.
                    locationListener.onLocationChanged(location);
                }
            }
        } else {
            FileLogger.logDebug("ACCESS_FINE_LOCATION not granted");
        }
        return result;
    }
}
