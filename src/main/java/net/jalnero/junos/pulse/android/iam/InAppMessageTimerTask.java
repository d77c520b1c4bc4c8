package net.jalnero.junos.pulse.android.iam;

import android.content.Context;

import java.util.TimerTask;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.NotificationHelper;

/**
 * TimerTask which refreshes the in-app message notification when a message expires, so that the unviewed count is
 * updated for messages that expire before they are read
 */
public final class InAppMessageTimerTask extends TimerTask {

    /**
     * Held until the timer fires and passed to the notification refresh.
     */
    private Context context = null;

    public InAppMessageTimerTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        FileLogger.logDebug("InAppMessageTimerTask");
        // This only refreshes the notification, which recounts the unviewed messages.
        NotificationHelper.showInAppMessageNotification(context);
    }
}
