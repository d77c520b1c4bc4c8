/*
 * Drives a once-per-second Handler loop that shows the time left until the app's connect-time
 * limit through a CountdownListener, or shows an empty string when no limit is set. The
 * constructor records the start instant and reads the limit. start() runs the first tick at once
 * on the calling thread, and each run() reposts itself one second later. Ticking ends with stop(),
 * or when the limit has passed, which calls onFinished() and posts nothing more.
 */
package net.jalnero.junos.pulse.android.util.countdown;

import android.os.Handler;
import android.os.SystemClock;

import net.jalnero.junos.pulse.android.VpnAppState;

public final class CountdownTimer implements Runnable {
	private static final int TICK_INTERVAL_MS = 1000;

	public static final long MILLIS_PER_SECOND = 1000;

	public static final int SECONDS_PER_MINUTE = 60;
	public static final int MINUTES_PER_HOUR = 60;
	public static final int HOURS_PER_DAY = 24;

	long totalSeconds = 0;
	long totalHours = 0;
	long totalMinutes = 0;
	long minutes = 0;
	long seconds = 0;
	private long remainingMs = 0;
	private String text;
	private long days;
	private long hours;

	private Handler handler = null;
	private CountdownListener listener = null;
	private volatile boolean stopped;
	private final long startTime;
	private long endTime;

	/**
	 * Helper function to zero pad time values below 10 and simply convert
	 * the others
	 * 
	 * @param value
	 *            Time value
	 * @return String representation of zero padded time
	 */
	public static String padTwoDigits(long value) {
		// Only values below 10 get a leading zero, so 7 gives "07", 42 gives "42" and 123 stays
		// "123".
		String padded;
		boolean pad = value < 10;
		if (pad) {
			padded = "0" + value;
		} else {
			padded = Long.toString(value);
		}
		return padded;
	}

	/**
	 * Cancels the CountdownTimer.
	 */
	public final void stop() {
		stopped = true;
		handler.removeCallbacks(this);
	}

	/**
	 * start the CountdownTimer.
	 */
	public final void start() {
		stopped = false;

		CountdownTimer.this.run();
	}

	public CountdownTimer(CountdownListener listener, VpnAppState app) {
		super();
		// A Handler created without a Looper argument binds to the constructing thread's Looper,
		// so every tick runs on that thread.
		this.handler = new Handler();
		this.stopped = false;
		startTime = System.currentTimeMillis();
		this.listener = listener;
		endTime = app.getConnectTime();
	}

	@Override
	public final void run() {
		if (stopped) {
			return;
		}
		// This is the elapsed milliseconds since construction; the lines below turn it into time
		// left by subtracting it from endTime.
		remainingMs = (System.currentTimeMillis()- startTime);

		if (endTime > 0) {
			if (endTime > remainingMs)
				remainingMs = endTime - remainingMs;
			else if (endTime < remainingMs) {
				listener.onFinished();
				return;
			}

			totalSeconds = remainingMs / MILLIS_PER_SECOND;
			totalMinutes = totalSeconds / MINUTES_PER_HOUR;
			seconds = totalSeconds % SECONDS_PER_MINUTE;
			totalHours = totalMinutes / MINUTES_PER_HOUR;
			minutes = totalMinutes % MINUTES_PER_HOUR;
			
			// Days appear only from 72 hours up, so 25 h 1 min 1 s remaining gives " 25:01:01".
			if((totalHours/HOURS_PER_DAY) > 2){
				days = totalHours/HOURS_PER_DAY;
				hours = totalHours%HOURS_PER_DAY;
				text = " " + padTwoDigits(days)+"d " + padTwoDigits(hours) + ":"
						+ padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
			}else{
				text = " " + padTwoDigits(totalHours) + ":"
						+ padTwoDigits(minutes) + ":" + padTwoDigits(seconds);
			}
			listener.displayText(text);
			handler.postAtTime(this, SystemClock.uptimeMillis()
					+ TICK_INTERVAL_MS);
		} else {
			listener.displayText("");
			handler.postAtTime(this, SystemClock.uptimeMillis()
					+ TICK_INTERVAL_MS);
		}
	}
}
