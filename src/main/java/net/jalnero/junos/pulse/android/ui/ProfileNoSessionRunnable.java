/*
 * Puts the profile screen's session header into the no-session state: the session text shows
 * no_session, the username view leaves the layout and the logo switches to the inactive image.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class ProfileNoSessionRunnable implements Runnable {
    final ProfileActivity activity;
    ProfileNoSessionRunnable(ProfileActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.usernameSession.setText(activity.getResources().getString(
                R.string.no_session));
        activity.usernameView.setVisibility(View.GONE);
        activity.logoView.setImageResource(R.drawable.inactive_burst);
    }
}
