/*
 * Logs the action of each broadcast it receives and reads the NetworkInfo extra stored under
 * ConnectivityManager.EXTRA_NETWORK_INFO, checking whether its state is CONNECTED.
 */
package net.jalnero.junos.pulse.android.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import net.jalnero.junos.pulse.android.util.AppLog;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		AppLog.logDebug("action: " + intent.getAction());
		
		NetworkInfo info = intent
		.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        // The extra can be absent, so a null result skips the state check.
        if (info != null) {
          if (info.getState().equals(NetworkInfo.State.CONNECTED)) {

          } else {

          }
        }
		
		
	}
}
