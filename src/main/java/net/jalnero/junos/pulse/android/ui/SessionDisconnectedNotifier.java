package net.jalnero.junos.pulse.android.ui;

import android.widget.Toast;

/**
 * On the UI thread once the gateway ended the session: the reason is shown and the page closes.
 */
final class SessionDisconnectedNotifier implements Runnable {
    final WebActivity activity;
    final String message;

    SessionDisconnectedNotifier(WebActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
