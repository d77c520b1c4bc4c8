package net.jalnero.junos.pulse.android.util;

/**
 * The log of the app's services and screens. It writes where {@link AppLog} writes.
 */
public final class FileLogger {

    private FileLogger() {
    }

    public static void log(String msg) {
        AppLog.logDebug(msg);
    }

    public static void logDebug(String msg) {
        AppLog.logDebug(msg);
    }

    public static void logDebug2(String msg) {
        AppLog.logDebug(msg);
    }

    public static void logDebugWithThrowable(String msg, Throwable t) {
        AppLog.logDebugWithThrowable(msg, t);
    }

    public static void logInfo2(String msg) {
        AppLog.logInfo(msg);
    }

    public static void logWarn(String msg) {
        AppLog.logWarn(msg);
    }

    public static void logError(String msg) {
        AppLog.logError(msg);
    }

    public static void logError(Throwable t) {
        AppLog.logError(t);
    }

    public static void logError2(String msg) {
        AppLog.logError(msg);
    }

    public static void logErrorWithThrowable(String msg, Throwable t) {
        AppLog.logErrorWithThrowable(msg, t);
    }
}
