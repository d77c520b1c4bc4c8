/*
 * On each connectivity-change broadcast that finds the network connected, it retries a failed
 * profile update through ScanController with the service's q handler, then reschedules any pending
 * report. The time of the last profile-update attempt is kept in PreferenceStore, and that stored
 * time drives the 15-minute throttle.
 */
package net.jalnero.junos.pulse.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import net.jalnero.junos.pulse.android.scan.ScanController;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.ReportTimer;

final class ConnectivityReceiver extends BroadcastReceiver {

    final RemoteService service;

    ConnectivityReceiver(RemoteService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            if (DeviceUtils.isNetworkConnected(service.getApplicationContext())) {
                if (PreferenceStore.isProfileUpdateFailed()) {
                    if (service.q != null) {
                        // With a last attempt at time T, a broadcast at T+10 min is skipped, and
                        // so is one at exactly T+15 min because the check uses <=, but a broadcast
                        // at T+16 min starts the update.
                        long now = System.currentTimeMillis();
                        // The skip applies only when virus signatures are present (or virus guard
                        // is off) and a device profile exists; if either is missing, the update
                        // starts however recent the last try was.
                        long lastAttemptTime = PreferenceStore.getProfileUpdateAttemptedTime();
                        // Retry only after 15 minutes, unless virus signatures or the
                        // device profile are missing.
                        if ((!PreferenceStore.isVirusguardEnabled() || PreferenceStore.hasVirusSignatures())
                                && PreferenceStore.getHaveDeviceProfile()
                                && now <= lastAttemptTime + (15 * 60 * 1000)) {
                            FileLogger.logDebug("Not starting profile update as we tried it" +
                                    " within the last 15 minutes.");
                        } else {
                            FileLogger.logDebug(
                                    "Internet connection is available. Starting profile update.");
                            // The time is stored before the update starts, so another connectivity
                            // broadcast within 15 minutes is throttled.
                            PreferenceStore.setProfileUpdateAttemptedTime(now);
                            ScanController.startProfileUpdate(service, service.q);
                        }
                    } else {
                        FileLogger.logDebug("Internet connection is available." +
                                " Not starting profile update as juniperHandler = null.");
                    }
                }
                if (ReportTimer.isReportPending()) {
                    // 2 * 60 * 1000 = 120000 ms, a two-minute delay before the pending report is
                    // sent.
                    ReportTimer.scheduleReport(service.getApplicationContext(), 2 * 60 * 1000);
                }
            }
        }
    }
}
