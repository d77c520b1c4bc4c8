/*
 * Switches the profile screen to its no-session state: it shows the no-session text, hides the
 * username and sets the inactive burst logo.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class NoSessionRunnable2 implements Runnable
{
	final CreateProfileActivity activity;

	NoSessionRunnable2(final CreateProfileActivity activity)
	{
		super();
		this.activity = activity;
	}

	public final void run()
	{
		activity.usernameSessionView.setText(activity.getResources().getString(R.string.no_session));
		// GONE also removes the username view from the layout, so it takes no space.
		activity.usernameView.setVisibility(View.GONE);
		activity.logoView.setImageResource(R.drawable.inactive_burst);
	}
}
