package com.pridarix.engine.algorithm;

import com.pridarix.crypto.IsoTime;

/**
 * The time that a code is made for, held at the start of its interval.
 */
public final class TimeCounter extends IsoTime {
	private long time = System.currentTimeMillis();
	private int interval = 60;

	public final void setTime(long millis) {
		time = millis;
		update();
	}

	public final void setInterval(int seconds) {
		if (seconds > 0) {
			interval = seconds;
			update();
		}
	}

	private void update() {
		long step = interval * 1000L;
		setMillis(time - time % step);
	}
}
