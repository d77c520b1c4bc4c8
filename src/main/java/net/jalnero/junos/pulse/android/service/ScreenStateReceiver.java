/*
 * Responds to unlock and screen-on broadcasts by clearing the lock flag and resetting the
 * auto-lock timer through DeviceLockManager, and checks for password expiry after unlock.
 */
package net.jalnero.junos.pulse.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.FileLogger;

final class ScreenStateReceiver extends BroadcastReceiver {

    final RemoteService service;

    ScreenStateReceiver(RemoteService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
            FileLogger.logDebug("Received ACTION_USER_PRESENT");
            PreferenceStore.setDmLock(false);
            DeviceLockManager.resetAutoLockMs(context);
            // Check if password is expired.
            DeviceLockManager.checkPasswordExpiration(context);
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            // A timestamp of 0 means no lock time is recorded. With dlt = 1000, a screen-on at
            // 20000 ms does nothing, while one at 40000 ms resets auto-lock and clears the
            // timestamp so later screen-on events skip this reset.
            long dlt = PreferenceStore.getDeviceLockTimestamp();
            // Only reset once more than 30 seconds have passed since the device lock.
            if (dlt > 0 && System.currentTimeMillis() > (dlt + (30 * 1000))) {
                PreferenceStore.setDeviceLockTimestamp(0);
                DeviceLockManager.resetAutoLockMs(context);
            }
        }
    }
}
