/*
 * Runnable that puts the status screen in its no-session state: no-session text, username view
 * hidden, inactive logo shown. It touches views, so it must run on the UI thread.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class StatusResetRunnable implements Runnable {
	final StatusActivity activity;

	StatusResetRunnable(StatusActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.sessionText.setText(activity.getResources().getString(R.string.no_session));
		activity.usernameView.setVisibility(View.GONE);
		activity.logoView.setImageResource(R.drawable.inactive_burst);
	}
}
