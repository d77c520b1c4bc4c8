/*
 * Declares five numeric log level constants, one logging method per severity from error to
 * verbose, and a class loader accessor for implementers.
 */
package net.jalnero.events;

/**
 * Logging levels and operations.
 */
public interface Logger extends org.c.a.a.c {
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = LEVEL_1 + LEVEL_2;
	public static final int LEVEL_4 = 4;
	public static final int LEVEL_5 = 5;

	void logError(String message);

	void logWarning(String message);

	void logInfo(String message);

	void logDebug(String message);

	void logVerbose(String message);

	ClassLoader getClassLoader();
}
