package net.jalnero.junos.pulse.android.scan;

import android.content.Context;
import android.os.Handler;

import net.jalnero.junos.pulse.android.scan2.ScanTask;

/**
 * Runs one ScanTask at a time on its own thread: a file or folder scan, or an app scan.
 */
public final class ScanManager {

    private static ScanTask task = null;
    private static Thread thread = null;

    private ScanManager() {
    }

    /** True while a scan thread runs. */
    public static synchronized boolean isRunning() {
        return thread != null && thread.isAlive();
    }

    public static boolean isScanning() {
        return isRunning();
    }

    /**
     * Scans the file or folder; the handler, if any, gets the task's progress messages.
     * Returns false when another scan is running.
     */
    public static synchronized boolean startFileScan(Context context, Handler handler, String path) {
        if (isRunning()) {
            return false;
        }
        task = new ScanTask(context, handler);
        task.setActionFlag(1);
        task.setScanFilePath(path);
        return start("File Scan");
    }

    /**
     * Scans the installed apps against the rules, or only the named package where one is given.
     */
    public static synchronized boolean startAppScan(Context context, Handler handler, String packageName) {
        if (isRunning()) {
            return false;
        }
        task = new ScanTask(context, handler);
        task.setActionFlag(14);
        task.setScanAppPackage(packageName);
        return start("App Scan");
    }

    private static boolean start(String name) {
        thread = new Thread(task, name);
        thread.start();
        return true;
    }

    public static synchronized void cancelScan() {
        if (task != null) {
            task.cancel();
        }
    }
}
