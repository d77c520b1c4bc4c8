/*
 * Prepares the sign-in screen for a connection attempt by making the profile spinner unclickable
 * and showing a progress message.
 */
package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Disables the profile spinner and displays a starting
 * message.
 *
 */
class SignInStartingRunnable implements Runnable {
    SignInActivity activity;

    SignInStartingRunnable(SignInActivity activity) {
        this.activity = activity;
    }

    public void run() {
        activity.profileSpinner.setClickable(false);
        // In per-app VPN mode the message is the starting_vpn text filled with the app name;
        // otherwise it is the generic loading text.
        if (activity.perAppVpn) {
            activity.showProgress(
                    activity.getString(R.string.starting_vpn,
                            activity.getString(R.string.app_name)));
        } else {
            activity.showProgress(
                    activity.getString(R.string.HC_loading));
        }
    }
}
