/*
 * Shows the given message as a long toast on the web activity and then finishes that activity.
 */
package net.jalnero.junos.pulse.android.ui;

import android.widget.Toast;

final class WebToastRunnable implements Runnable {
    final String message;
    final WebActivity activity;

    WebToastRunnable(WebActivity webActivity, String str) {
        this.activity = webActivity;
        this.message = str;
    }

    @Override
    public final void run() {
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, this.message, 1).show();
        this.activity.finish();
    }
}
