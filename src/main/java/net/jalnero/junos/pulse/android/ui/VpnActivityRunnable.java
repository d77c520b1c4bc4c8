/*
 * Runnable that asks the VPN activity to update its session state.
 */
package net.jalnero.junos.pulse.android.ui;

final class VpnActivityRunnable implements Runnable {
    final VPNActivity activity;

    VpnActivityRunnable(VPNActivity vPNActivity) {
        this.activity = vPNActivity;
    }

    @Override
    public final void run() {
        this.activity.updateSessionState();
    }
}
