package net.jalnero.nar;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs jobs at given times on one background timer thread.
 */
final class Scheduler {
	private Timer timer;

	final synchronized void start() {
		if (timer == null) {
			timer = new Timer("NAR scheduler", true);
		}
	}

	/** Runs the job at the absolute time in milliseconds; a time in the past runs it at once. */
	final synchronized void schedule(long timeMillis, final Runnable job) {
		start();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					job.run();
				} catch (RuntimeException e) {
					Thread t = Thread.currentThread();
					t.getUncaughtExceptionHandler().uncaughtException(t, e);
				}
			}
		}, new Date(timeMillis));
	}

	final synchronized void shutdown() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
