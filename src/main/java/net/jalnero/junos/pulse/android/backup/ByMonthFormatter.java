/*
 * Formats month numbers as a ;BYMONTH= comma list or as a space-led list for compact rules. Both
 * forms use the same ValueCodec conversion and return an empty string when it yields null.
 */
package net.jalnero.junos.pulse.android.backup;

final class ByMonthFormatter
{
    public static String formatMonths(byte[] months) {
        String[] foo = ValueCodec.nonZeroBytesToStrings(months);
        if (foo == null)
            return "";

        String bar = ValueCodec.joinWith(",", foo);
        return ";BYMONTH=" + bar;
    }


    public static String formatMonthsSpaced(byte[] months) {
        String[] foo = ValueCodec.nonZeroBytesToStrings(months);
        if (foo == null)
            return "";

        String bar = ValueCodec.joinWith(" ", foo);
        return " " + bar;
    }


}
