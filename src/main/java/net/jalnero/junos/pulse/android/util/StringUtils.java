package net.jalnero.junos.pulse.android.util;

/**
 * Text checks of the vCard and vCalendar writers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True where every character is 7-bit ASCII; a null text throws, as the writers expect. */
    public static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7f) {
                return false;
            }
        }
        return true;
    }
}
