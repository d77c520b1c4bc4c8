/*
 * Accepts one location per listener and hands it to the service's handler. The first non-null
 * location, from the location manager, the timeout fallback or a direct call, removes updates,
 * cancels the timeout, stores the fix time and location, and sends message 11. A static lock
 * serialises delivery; after the first, locationReceived turns every later location into a no-op.
 */
package net.jalnero.junos.pulse.android.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.TimeoutTimer;

public final class GpsLocationListener implements LocationListener {
	/**
	 * Set only inside the lock but read without it by LocationTimeoutTask.onExpired, hence
	 * volatile.
	 */
	public volatile boolean locationReceived;
	LocationManager locationManager;
	/**
	 * Static, so one lock is shared by every listener instance and deliveries to different
	 * listeners are serialised too.
	 */
	static Object lock = new Object();
	Context context;
	Handler handler;
	String provider = null;

	TimeoutTimer timeoutTask;

	public GpsLocationListener(LocationManager locationManager, Context context, Handler handler) {
		this.locationManager = locationManager;
		this.context = context;
		this.handler = handler;

		PreferenceStore.initialize(context);
	}

	public void sendFallbackLocation(){
		synchronized (this.lock) {
			// The same fixed 0,0 location, stamped with the current time, that LocationHelper
			// sends when no provider is enabled.
			Location location = new Location("N/A");

			location.setLatitude(0.0);
			location.setLongitude(0.0);
			location.setTime(Calendar.getInstance().getTimeInMillis());

			// onLocationChanged takes the same lock again; Java monitors are reentrant, so this
			// does not deadlock.
			onLocationChanged(location);
		}
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public void startTimeout() {
		this.timeoutTask = new LocationTimeoutTask(this).start();
	}

	@Override
	public void onLocationChanged(Location location) {
		// If the new location is null, we don't want to waste time processing
		// it, return early.
		if (location == null)
			return;

		synchronized (this.lock) {

			// Updates are removed before the received check, so even a late duplicate still
			// unsubscribes this listener.
			if (this.locationManager != null) {
				// Save battery life by stopping the updates.
				this.locationManager.removeUpdates(GpsLocationListener.this);
			}

			if (this.locationReceived) {
				return;
			}

			if (this.timeoutTask != null)
				this.timeoutTask.cancel();

			this.locationReceived = true;

			// Insure that only one location per collection is
			// broadcasted.

			// Remember the time.
			PreferenceStore.setLastGpsDate(location.getTime());
			DeviceUtils.saveLocation(this.context, location);
			Message newMessage = this.handler.obtainMessage(11);
			this.handler.sendMessage(newMessage);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
