/*
 * Passes the detection reminder update broadcast to the DetectionsActivity it was built with and
 * ignores every other action.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives detection reminder updates
 */
final class DetectionReminderReceiver extends BroadcastReceiver {

        final DetectionsActivity activity;

    DetectionReminderReceiver(DetectionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("net.jalnero.junos.pulse.android.DETECTIONREMINDERUPDATE")) {
				// Hands the owning activity to a static helper on DetectionsActivity.
				DetectionsActivity.access$3600 (activity);
        }
    }
}
