package net.jalnero.junos.pulse.android.mdm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

/**
 * Hands Wi-Fi state changes to the manager, which applies the policy once Wi-Fi is on.
 */
final class WifiStateReceiver extends BroadcastReceiver {
	final PulseWifiManager manager;

	WifiStateReceiver(PulseWifiManager manager) {
		this.manager = manager;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		manager.onWifiState(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
	}
}
