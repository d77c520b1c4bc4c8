/*
 * Runnable that finishes the intranet tab activity it holds, each time it runs.
 */
package net.jalnero.junos.pulse.android.ui;

final class FinishIntranetRunnable implements Runnable {
	final TabIntranetActivity activity;
	FinishIntranetRunnable(TabIntranetActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
