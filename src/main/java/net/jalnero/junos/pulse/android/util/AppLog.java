package net.jalnero.junos.pulse.android.util;

import android.util.Log;

/**
 * The application's debug log: every message goes to logcat under one tag.
 */
public final class AppLog {

    private static final String TAG = "JunosPulse";

    private AppLog() {
    }

    public static void logDebug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logDebugWithThrowable(String msg, Throwable t) {
        Log.d(TAG, String.valueOf(msg), t);
    }

    public static void logInfo(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void logInfo2(String msg) {
        logInfo(msg);
    }

    public static void logWarn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logError(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logError(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void logError2(String msg) {
        logError(msg);
    }

    public static void logErrorWithThrowable(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }
}
