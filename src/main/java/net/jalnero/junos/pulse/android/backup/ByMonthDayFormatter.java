/*
 * Turns month-day numbers into a ;BYMONTHDAY= list joined by commas, or into a space-led,
 * space-separated list for compact rules. The two forms use different ValueCodec conversions, and
 * a null conversion gives an empty string.
 */
package net.jalnero.junos.pulse.android.backup;

final class ByMonthDayFormatter
{
    public static String formatMonthDays(short[] monthDays) {
        String[] foo = ValueCodec.nonZeroShortsToStrings(monthDays);
        if (foo == null)
            return "";

        String bar = ValueCodec.joinWith(",", foo);
        return ";BYMONTHDAY=" + bar;
    }

    public static String formatMonthDaysSpaced(short[] monthDays) {
        String[] foo = ValueCodec.shortsWithPlusSign(monthDays);
        if (foo == null)
            return "";

        String bar = ValueCodec.joinWith(" ", foo);
        return " " + bar;
    }

}
