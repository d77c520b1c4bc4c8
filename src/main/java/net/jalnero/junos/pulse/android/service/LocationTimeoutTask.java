package net.jalnero.junos.pulse.android.service;

import android.location.LocationManager;

import net.jalnero.junos.pulse.android.util.TimeoutTimer;

/**
 * Timer tied to one listener: each tick may add the network provider, and expiry sends the
 * fallback fix.
 */
final class LocationTimeoutTask extends TimeoutTimer {
    private final GpsLocationListener owner;

    LocationTimeoutTask(GpsLocationListener gpsLocationListener) {
        owner = gpsLocationListener;
    }

    @Override
    public final void onTick() {
        // Compares references, which matches only the GPS_PROVIDER constant that LocationHelper
        // passes in.
        if(owner.provider == LocationManager.GPS_PROVIDER) {
            // switch to coarser provider to get a quick fix
            owner.locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 0, 0, owner);
        }
    }

    @Override
    public final void onExpired() {
        // Only fall back if we didn't already get a location.
        if (!owner.locationReceived) {
            // Sends 0,0 as the location so that the caller is still notified.
            owner.sendFallbackLocation();
        }
    }
}
