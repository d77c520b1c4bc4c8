/*
 * Timer task that starts LaunchActivity and finishes the splash activity, so Back does not return
 * to it. It runs on the timer's thread.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;

import java.util.TimerTask;

final class SplashTimerTask extends TimerTask {
	final SplashScreenActivity activity;
	SplashTimerTask(SplashScreenActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Intent launchIntent = new Intent(activity, LaunchActivity.class);
		activity.startActivity(launchIntent);
		activity.finish();
	}
}
