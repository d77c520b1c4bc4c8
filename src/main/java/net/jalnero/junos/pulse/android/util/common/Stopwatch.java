package net.jalnero.junos.pulse.android.util.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time stamps of the scan logs.
 */
public final class Stopwatch {

    private Stopwatch() {
    }

    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
