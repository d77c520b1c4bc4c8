package net.jalnero.junos.pulse.android.ui;

import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * On the UI thread once the web session timed out: the user is told and the page closes.
 */
final class SessionFinishedNotifier implements Runnable {
    final WebActivity activity;

    SessionFinishedNotifier(WebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, activity.getString(R.string.lost_session), Toast.LENGTH_LONG).show();
        activity.finish();
    }
}
