/*
 * Runs the service's start-up sequence on a thread that prepares a looper (Looper.prepare throws
 * if the thread already has one). It refreshes spyware and virus state and threats, initialises
 * services, resolves SIM data, updates device info and, when the application is enabled, hands
 * action 45 to runAction.
 */
package net.jalnero.junos.pulse.android.service;

import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.SimState;

final class AppStartRunnable implements Runnable {
    final RemoteService service;

    AppStartRunnable(RemoteService remoteService) {
        this.service = remoteService;
    }

    @Override
    public final void run() {
        FileLogger.logDebug("ACTION_APP_START Runnable start");
        Looper.prepare();
        ThreatDatabase.updateInstalledSpywareState(service);
        ThreatDatabase.validateVirusReport(service);
        service.refreshThreats();
        service.initServices();

        DeviceUtils.updateSimStatus(service);
        // updateSimStatus is read a second time, so polling starts only when the state is unknown
        // and this fresh read is also empty; SimInfoPollRunnable then retries every 5 seconds.
        if (DeviceUtils.getSimState(service) == SimState.SIM_STATE_UNKNOWN &&
            TextUtils.isEmpty(DeviceUtils.updateSimStatus(service))) {
            FileLogger.logInfo2("Sim state unknown. Starting the Timer");
            service.startSimPolling();
        }
        // Runs whether or not polling started; SimInfoPollRunnable calls it again once SIM data
        // arrives.
        service.onSimInfoAvailable();
        service.updateDeviceInfo();

        if (PreferenceStore.isApplicationEnabled()) {
            Bundle params = new Bundle();
            params.putInt("action", 45);
            service.runAction(params);
        }
        FileLogger.logDebug("ACTION_APP_START Runnable end");
    }
}
