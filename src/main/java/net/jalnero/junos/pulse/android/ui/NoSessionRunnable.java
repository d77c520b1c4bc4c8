/*
 * Switches the file picker's session header to the no-session state: the status text shows the
 * no_session string, the username line is hidden and the logo shows the inactive image.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class NoSessionRunnable implements Runnable {
    final PickFileActivity activity;
    NoSessionRunnable(PickFileActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.sessionStatusView.setText(activity.getResources().getString(
                R.string.no_session));
        // GONE rather than INVISIBLE also frees the username line's space in the layout.
        activity.usernameView.setVisibility(View.GONE);
        activity.juniperLogoView.setImageResource(R.drawable.inactive_burst);
    }
}
