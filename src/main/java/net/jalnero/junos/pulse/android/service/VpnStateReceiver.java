/*
 * Handles the VPN state broadcast, whose action and STATE values are compared against string
 * resources rather than constants. A connected state removes Pulse notification 2. The
 * disconnected, connecting and unrecognised states are only logged.
 */
package net.jalnero.junos.pulse.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class VpnStateReceiver extends BroadcastReceiver {

    final RemoteService service;

    VpnStateReceiver(RemoteService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        // The action must equal the vpn_action_name resource; any other action is ignored.
        if (intent.getAction().equals(service.getApplicationContext().getString(R.string.vpn_action_name))) {
            // vpnState is used without a null check, so this branch expects every matching
            // broadcast to carry STATE.
            String vpnState = intent.getStringExtra("STATE");

            if (vpnState.equals(
                    service.getApplicationContext().getString(R.string.vpn_action_connected))) {
                FileLogger.logDebug("Received vpnstate=" + vpnState);
                // Notification 2 is removed only on the connected state.
                NotificationHelper.removePulseNotification(service.getApplicationContext(), 2);
            } else if (vpnState.equals(
                    service.getApplicationContext().getString(R.string.vpn_action_disconnected))) {
                FileLogger.logDebug("Received vpnstate=" + vpnState);
            } else if (vpnState.equals(
                    service.getApplicationContext().getString(R.string.vpn_action_connecting))) {
                FileLogger.logDebug("Received vpnstate=" + vpnState);
            } else {
                FileLogger.logDebug("Received other vpnstate=" + vpnState);
            }
        }
    }
}
