/*
 * Start callback for the VPN activity. When the service reports ready, it posts
 * VpnConnectedRunnable through a Handler bound to the looper of the thread that built the
 * listener. The same runnable instance is reused for every onReady.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Handler;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.vpn.StartCallback;

public final class VpnConnectedListener implements StartCallback {
    final VPNActivity activity;
    private Handler mHandler;
    private Runnable mRunnable;

    public VpnConnectedListener(VPNActivity activity) {
        this.activity = activity;
        this.mHandler = new Handler();
        this.mRunnable = new VpnConnectedRunnable(this);
    }

    @Override
    public final void onReady() {
        FileLogger.logDebug("onConnected");
        this.mHandler.post(this.mRunnable);
    }
}
