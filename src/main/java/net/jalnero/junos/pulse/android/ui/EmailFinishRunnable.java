/*
 * Closes the EmailActivity when run, so a finish can be posted as a Runnable.
 */
package net.jalnero.junos.pulse.android.ui;

final class EmailFinishRunnable implements Runnable {
	final EmailActivity activity;


	EmailFinishRunnable(EmailActivity activity) {
		this.activity = activity;
	}
	

	public final void run() {
		activity.finish();
	}
}
