/*
 * Handles a tap on a Pulse notification action. It first fires the action's intent, either as a
 * broadcast or as an activity start. It then removes the notification for any non-negative
 * actionId. For actions with no intent it also records the dismissal in preferences, so it is
 * remembered.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.NotificationHelper;

final class NotificationActionListener implements View.OnClickListener {
    
    final PulseNotificationActivity activity;
    final Intent intent;
    final boolean sendAsBroadcast;
    final Context context;
    final int actionId;
    
    NotificationActionListener(PulseNotificationActivity activity,
            Intent intent, boolean sendAsBroadcast, Context context, int actionId) {
        this.activity = activity;
        this.intent = intent;
        this.sendAsBroadcast = sendAsBroadcast;
        this.context = context;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View v) {
        // With a null intent nothing is sent, and only the removal step below can happen.
        if ( intent != null ) {
            if ( sendAsBroadcast )
                context.sendBroadcast(intent);
            else
                activity.startActivity(intent);
        }
        // actionId is passed to removePulseNotification. For example, actionId 9 with no intent
        // removes notification 9 and sets the application-expiry dismissed flag, while 9 with an
        // intent removes it but sets no flag; ids other than 9 and 12 never set a flag.
        if ( actionId >= 0 ) {
            NotificationHelper.removePulseNotification(context, actionId);
            if ( intent == null ) {
                // There was no intent attached with the action,
                // remember that the notification was dismissed
                if ( actionId == 9 ) {
                    PreferenceStore.setApplicationExpireNotifDismissed(true);
                } else if ( actionId == 12 ) {
                    PreferenceStore.setAppNotRegisteredNotifDismissed(true);
                }
            }
        }
    }
}
