/*
 * Runs on the Handler's thread after the VPN service reports ready. It starts SignInActivity only
 * while the service connection is bound and the config shows no active connection.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;

import net.jalnero.junos.pulse.android.util.FileLogger;

final class VpnConnectedRunnable implements Runnable {
    final VpnConnectedListener listener;
    
    VpnConnectedRunnable(VpnConnectedListener id) {
        this.listener = id;
    }

    @Override
    public final void run() {
        if (this.listener.activity.getAppContext().getConnection().isBound() && !this.listener.activity.getAppContext().getConfig().isConnected()) {
            FileLogger.logDebug("ServiceConnectedCallback starting SignInActivity");
            // The intent is built from the application context but launched by the activity, which
            // supplies the task context.
            Intent intent = new Intent(this.listener.activity.getApplicationContext(), SignInActivity.class);
            this.listener.activity.startActivity(intent);
        }
    }
}
