package com.pridarix.crypto;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A UTC point in time with whole seconds, as the token algorithm reads it: calendar fields, Unix
 * seconds, and the packed decimal form YYYYMMDDhhmmss.
 */
public class IsoTime {
	private final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

	/** Now. */
	public IsoTime() {
		this(System.currentTimeMillis());
	}

	public IsoTime(long millis) {
		setMillis(millis);
	}

	protected final void setMillis(long millis) {
		calendar.setTimeInMillis(millis - millis % 1000L);
	}

	protected final long getMillis() {
		return calendar.getTimeInMillis();
	}

	public IsoTime copy() {
		return new IsoTime(getMillis());
	}

	public final int toSeconds() {
		return (int) (getMillis() / 1000L);
	}

	public final void addSeconds(int seconds) {
		calendar.add(Calendar.SECOND, seconds);
	}

	/**
	 * Goes back to the start of the period of that many seconds which holds this time: the time
	 * less its remainder, so that a block of codes starts on a whole multiple of its length.
	 */
	public final void subtractSeconds(int seconds) {
		long step = seconds * 1000L;
		setMillis(getMillis() - getMillis() % step);
	}

	public final int getYear() {
		return calendar.get(Calendar.YEAR);
	}

	public final int getMonth() {
		return calendar.get(Calendar.MONTH) + 1;
	}

	public final int getDay() {
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	public final int getHour() {
		return calendar.get(Calendar.HOUR_OF_DAY);
	}

	/**
	 * The first n bytes of the packed decimal YYYY MM DD hh mm ss 00 00, two digits a byte; for
	 * 2024-01-02 03:04:05 the bytes are 0x20 0x24 0x01 0x02 0x03 0x04 0x05 0x00.
	 */
	public final byte[] toBytes(int n) {
		int[] fields = {getYear() / 100, getYear() % 100, getMonth(), getDay(), getHour(),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), 0};
		byte[] bytes = new byte[n];
		for (int i = 0; i < n && i < fields.length; i++) {
			bytes[i] = (byte) ((fields[i] / 10) << 4 | fields[i] % 10);
		}
		return bytes;
	}
}
