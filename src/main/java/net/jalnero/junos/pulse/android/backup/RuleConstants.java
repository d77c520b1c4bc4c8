/*
 * Holds a default interval of 1, plus helpers that return the ;WKST=SU week-start suffix and null.
 */
package net.jalnero.junos.pulse.android.backup;

final class RuleConstants {
    public static final int DEFAULT_INTERVAL = 1;

    private static String weekStartSuffix() {
        return ";WKST=SU";
    }

    private static String nullValue() {
        return null;
    }
}
