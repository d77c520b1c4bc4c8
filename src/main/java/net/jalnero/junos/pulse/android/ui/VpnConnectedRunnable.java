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
        if (VPNActivity.access$3200(this.listener.activity).getVpnState().isConnected() && !VPNActivity.access$3200(this.listener.activity).getVpnState().isSignedIn()) {
            FileLogger.logDebug("ServiceConnectedCallback starting SignInActivity");
            Intent intent = new Intent(this.listener.activity.getApplicationContext(), SignInActivity.class);
            this.listener.activity.startActivity(intent);
        }
    }
}
