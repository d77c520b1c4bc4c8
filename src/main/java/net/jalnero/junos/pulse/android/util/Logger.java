package net.jalnero.junos.pulse.android.util;

/**
 * A short-named log used by the registration and backup code. It writes where {@link AppLog} writes.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String msg) {
        AppLog.logDebug(msg);
    }

    public static void info(String msg) {
        AppLog.logInfo(msg);
    }

    public static void error(String msg) {
        AppLog.logError(msg);
    }

    public static void exception(String msg, Throwable t) {
        AppLog.logErrorWithThrowable(msg, t);
    }
}
