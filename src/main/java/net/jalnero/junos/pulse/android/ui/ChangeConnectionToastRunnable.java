/*
 * Shows the change_connection message as a long toast over the sign-in activity, reaching the
 * activity through the ChangeConnectionClickListener that posted it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class ChangeConnectionToastRunnable implements Runnable {
    private final ChangeConnectionClickListener parent;
    ChangeConnectionToastRunnable(ChangeConnectionClickListener parent) {
        this.parent = parent;
    }

    public void run()
    {
        Toast.makeText(parent.activity,
                parent.activity.getString(R.string.change_connection),
                Toast.LENGTH_LONG)
                .show();
    }
}
