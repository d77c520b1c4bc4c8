package net.jalnero.junos.pulse.android.util.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Times a scan, and gives the time stamps of the scan logs.
 */
public final class Stopwatch {

    private long startMillis;
    private long stopMillis;

    public void start() {
        startMillis = System.currentTimeMillis();
        stopMillis = 0;
    }

    public void stop() {
        stopMillis = System.currentTimeMillis();
    }

    /** The time from start to stop (or to now, while running) as H:MM:SS. */
    public String formatElapsed() {
        long seconds = ((stopMillis != 0 ? stopMillis : System.currentTimeMillis()) - startMillis) / 1000;
        return String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
