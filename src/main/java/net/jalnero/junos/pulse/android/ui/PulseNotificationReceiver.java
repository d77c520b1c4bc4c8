/*
 * Broadcast receiver that makes the notification activity rebuild its list when the Pulse
 * notification broadcast arrives.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class PulseNotificationReceiver extends BroadcastReceiver {
    final PulseNotificationActivity activity;
    PulseNotificationReceiver(PulseNotificationActivity activity) {
        super();
        this.activity = activity;
    }
    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only this exact action string triggers a refresh; every other broadcast reaching the
        // receiver is ignored.
        if ( action.equals("net.jalnero.junos.pulse.android.PULSENOTIFICATION") )
            activity.populateNotifications();
    }
}
