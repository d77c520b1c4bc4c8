/*
 * Writes ;INTERVAL=n only when n exceeds 1, so 3 gives ;INTERVAL=3 while 1, 0 or a negative value
 * gives nothing.
 */
package net.jalnero.junos.pulse.android.backup;

final class IntervalFormatter
{
    public static String formatInterval(int interval) {
        String str = "";
        if (interval > 1) {
            str = String.valueOf(interval);
            str = ";INTERVAL=" + str;
        }

        return str;
    }

    private static String intToString(int i) {
        return String.valueOf(i);
    }


}
