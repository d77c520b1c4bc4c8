/*
 * Plain Android service that hosts the shared VpnService core without the platform VPN API,
 * creating the core in onCreate and handing binds, destruction and low memory to it.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.jalnero.junos.pulse.android.util.AppLog;

public class VpnServiceLegacy extends Service {
	private VpnService m_impl = null;

	private String TAG = "vpnservicelegacy";
	
	@Override
	public IBinder onBind(Intent intent) {
		AppLog.logDebug("client Bound");
		// Every bind, whatever its action, gets the core's binder.
		return m_impl.onBind(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		m_impl = new VpnService();
		m_impl.onCreate(getApplicationContext(), this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		m_impl.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		m_impl.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppLog.logDebug("onStartCommand " + flags + startId + intent);
		// Returns 0; a start request is only logged.
		return 0;
	}

}
