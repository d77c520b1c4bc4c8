/*
 * When posted and run, shows the activity's progress display titled with the scan notification
 * string.
 */
package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class ScanNotificationTask implements Runnable {
    private final SignInActivity activity;
    ScanNotificationTask(SignInActivity activity) {
        this.activity = activity;
    }

    public void run()
    {
        activity.showProgress(activity.getString(R.string.scan_notification_title));
    }
}
