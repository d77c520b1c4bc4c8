/*
 * Formats week numbers as a ;BYWEEKNO= comma list or as a space-led list for compact rules, each
 * through its own ValueCodec conversion. A null conversion returns an empty string.
 */
package net.jalnero.junos.pulse.android.backup;

final class ByWeekNoFormatter
{
    public static String formatWeekNumbers(short[] weekNos) {
        String[] foo = ValueCodec.nonZeroShortsToStrings(weekNos);
        if (foo == null)
            return "";

        String bar = ValueCodec.joinWith(",", foo);
        return ";BYWEEKNO=" + bar;
    }

	public static String formatWeekNumbersSpaced(short[] weekNos) {
        String[] foo = ValueCodec.signedShortsToStrings(weekNos);
		if (foo == null)
			return "";

		String bar = ValueCodec.joinWith(" ", foo);
		return " " + bar;
	}
    
}
