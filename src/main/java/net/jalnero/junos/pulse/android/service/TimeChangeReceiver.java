/*
 * On a time-change broadcast, checks whether a periodic scan is due with the virus guard on, then
 * only logs when power is connected, adds pulse notification 11 when scan-on-charging is set, or
 * removes notification 11.
 */
package net.jalnero.junos.pulse.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

final class TimeChangeReceiver extends BroadcastReceiver {
    final RemoteService service;

    TimeChangeReceiver(RemoteService remoteService) {
        this.service = remoteService;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            FileLogger.logDebug("Timechange intent called.");
            boolean sstat = (PreferenceStore.isVirusguardEnabled() && DeviceUtils.isPeriodicScanDue()) ? true : false;
            // E.g. scan due with charger connected only logs; scan due, no charger,
            // scan-on-charging on adds the notification; scan not due removes it whatever the
            // other settings.
            if (sstat && DeviceUtils.isPowerConnected(service.getApplicationContext()) == true) {
                FileLogger.logDebug("Timechanged Battery connected");
            } else if (sstat && PreferenceStore.isScanOnCharging()) {
                NotificationHelper.addPulseNotification(service.getApplicationContext(),
                    11, 0);
            } else {
                NotificationHelper.removePulseNotification(service.getApplicationContext(),
                    11);
            }
        }
    }
}
