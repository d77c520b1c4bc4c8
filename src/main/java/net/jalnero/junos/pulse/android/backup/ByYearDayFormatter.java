/*
 * Formats year-day numbers as a ;BYYEARDAY= comma list or, for compact rules, as a space-led list
 * built with a different ValueCodec conversion. A null conversion returns an empty string.
 */
package net.jalnero.junos.pulse.android.backup;

final class ByYearDayFormatter
{
    public static String formatYearDays(short[] yearDays) {
        String[] foo = ValueCodec.nonZeroShortsToStrings(yearDays);
        if (foo == null)
            return "";

        String bar = ValueCodec.joinWith(",", foo);
        return ";BYYEARDAY=" + bar;
    }

    public static String formatYearDaysSpaced(short[] yearDays) {
        String[] foo = ValueCodec.signedShortsToStrings(yearDays);
        if (foo == null)
            return "";

        String bar = ValueCodec.joinWith(" ", foo);
        return " " + bar;
    }

    
}
