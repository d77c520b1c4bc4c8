package net.jalnero.junos.pulse.android.scan;

import android.content.Context;
import android.os.Handler;

import net.jalnero.junos.pulse.android.http.SoapClient;

/**
 * Runs the update of the device profile and virus signatures from the server, one at a time.
 */
public final class ScanController {

    /** The server operation that fetches the profile and signatures; its result is message 12. */
    static final int ACTION_UPDATE_PROFILE = 12;

    private static Thread thread = null;
    private static volatile boolean stopRequested = false;

    private ScanController() {
    }

    public static synchronized boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    /** True once the user stopped the update that is (or was last) running. */
    public static boolean isStopRequested() {
        return stopRequested;
    }

    /** Starts the virus signature update, unless one runs. */
    public static boolean start2(Context context, Handler handler) {
        return startProfileUpdate(context, handler);
    }

    /** Starts the profile update, unless one runs; the handler gets its result. */
    public static synchronized boolean startProfileUpdate(Context context, Handler handler) {
        if (isRunning()) {
            return false;
        }
        stopRequested = false;
        thread = new Thread(new SoapClient(context, handler, ACTION_UPDATE_PROFILE, null), "Profile Update");
        thread.start();
        return true;
    }

    /** Asks the running update to stop; its result is still reported. */
    public static synchronized void stop() {
        if (isRunning()) {
            stopRequested = true;
            thread.interrupt();
        }
    }
}
