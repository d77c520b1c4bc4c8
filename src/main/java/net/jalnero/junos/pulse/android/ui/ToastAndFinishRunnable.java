package net.jalnero.junos.pulse.android.ui;

import android.widget.Toast;

/**
 * Shows the given message in a long toast and then closes the EmailActivity, as a single Runnable
 * that can be posted to the UI thread.
 */
final class ToastAndFinishRunnable implements Runnable {
	final EmailActivity activity;
	final String message;
	
	
	ToastAndFinishRunnable(EmailActivity activity, String message) {
		this.activity = activity;
		this.message = message;
	}
	

	public final void run() {
		Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
		activity.finish();
	}

}
