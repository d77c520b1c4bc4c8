package net.jalnero.tnc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.jalnero.events.Logger;

/**
 * logging helpers shared by the TNC client classes
 */
public final class TNCUtil {
	/**
	 * called to parse an integer option from a string
	 * 
	 * @param str the string containing the options (or an empty/null string if
	 *        the caller wants to use defaultValue)
	 * @param optionName used to display an appropriate error if --str can't be
	 *        parsed
	 * @param defaultValue the default value to use if optionName doesn't occur
	 *        on the command line
	 * @return returns the value of this numeric option
	 */
	private static int parseIntOption(final String str,
			final String optionName, final int defaultValue) {
		int value = defaultValue;
		// A null or empty value keeps the default, and so does a value that does not parse.
		if (isEmpty(str))
			logInfo("Using default for " + optionName + "=" + defaultValue);
		else
			try {
				value = Integer.parseInt(str);
			} catch (final NumberFormatException ex) {
				logError("Invalid value for " + optionName + "=" + str
						+ "; expected integer; using default = " + defaultValue);
			}
		return value;
	}

	/**
	 * checks to see if an element of a configuration tuple is or is not blank
	 */
	private static boolean isEmpty(final String value) {
		return (null == value || 0 == value.length());
	}

	/**
	 * clears the logger
	 */
	public static void clearLogger() {
		logger = null;
	}

	/**
	 * logs an exception to whatever media is currently in use by the client (if
	 * any)
	 * 
	 * @param ex
	 *            the exception to be logged
	 */
	public static void logException(final Exception ex) {
		// Without a logger, exceptions are dropped silently.
		if (null != logger) {
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			final PrintStream ps = new PrintStream(baos);
			ex.printStackTrace(ps);
			logger.logError("TNCCUtil: *** EXCEPTION ***\n" + baos.toString());
		}
	}

	/**
	 * logs the error to whatever media is currently in use by the client (if
	 * any)
	 */
	public static void logError(final String msg) {
		if (null != logger)
			logger.logError(msg);
	}

	/**
	 * sets the Logger for errors that take place in the client library
	 * 
	 * @param newLogger
	 *            Logger for client library errors (and other information)
	 */
	public static void setLogger(final Logger newLogger) {
		logger = newLogger;
	}

	/**
	 * dumps data to the log if the log is installed
	 */
	private static void hexDump(final byte[] data) {
		// Each line shows 16 bytes as two hex digits and a space (48 columns), with a printable
		// copy starting at column 50.
		final int LINE_LENGTH = 16;
		final int ASCII_START_POS = 50;

		int len = data.length;
		int pos = 0;

		final char[] curline = new char[ASCII_START_POS + LINE_LENGTH];

		// Empty data logs nothing. The last line may hold fewer than 16 bytes.
		while (len != 0) {
			for (int curchar = 0; curchar < curline.length; curchar++)
				curline[curchar] = ' ';

			final int cnt = len > LINE_LENGTH ? LINE_LENGTH : len;

			for (int token = 0; token < cnt; token++) {
				final byte c = data[pos + token];

				curline[token * 3] = Character.forDigit((c & 0xf0) >>> 4, 16);

				curline[token * 3 + 1] = Character.forDigit(c & 0xf, 16);

				// Bytes outside printable ASCII, including all negative bytes, are shown as '.'.
				curline[ASCII_START_POS + token] = c >= 32 && c < 128 ? (char) c : '.';
			}
			len -= cnt;

			logInfo(String.valueOf(curline));
			pos += cnt;
		}
	}

	public static java.lang.ClassLoader getClassLoader() {
		// Returns null while no logger is set, for example after clearLogger.
		return null != logger ? logger.getClassLoader() : null;
	}

	/**
	 * writes one or more messages to the log that are for non-production
	 * supportability
	 */
	public static void logInfo(final String msg) {
		if (null != logger)
			logger.logInfo(msg);
	}

	private static Logger logger = null;
}
