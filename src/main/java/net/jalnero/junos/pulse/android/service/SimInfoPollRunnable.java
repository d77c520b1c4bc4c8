/*
 * Polls for SIM data on the service's pollHandler: while updateSimStatus returns an empty string
 * it reposts itself 5 seconds later; once a value arrives it notifies the service, updates device
 * info and stops polling.
 */
package net.jalnero.junos.pulse.android.service;

import android.text.TextUtils;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;

final class SimInfoPollRunnable implements Runnable {
    private final RemoteService service;

    SimInfoPollRunnable(RemoteService remoteService) {
        this.service = remoteService;
    }

    @Override
    public final void run() {

        if (TextUtils.isEmpty(DeviceUtils.updateSimStatus(service))) {
           service.pollHandler.postDelayed(this, 5000L);
        } else {
           FileLogger.logInfo2("Sim Info retrieved. Stopping the Timer");
           service.onSimInfoAvailable();
           service.updateDeviceInfo();
           service.stopSimPolling();
        }
    }
}
