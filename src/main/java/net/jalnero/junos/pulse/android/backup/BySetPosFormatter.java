/*
 * Formats set positions as a ;BYSETPOS= comma list or, for compact rules, as a space-led,
 * space-separated list built with a different ValueCodec conversion. A null conversion gives an
 * empty string.
 */
package net.jalnero.junos.pulse.android.backup;

final class BySetPosFormatter
{
    public static String formatSetPositions(short[] setPositions) {
 
        String[] foo = ValueCodec.nonZeroShortsToStrings(setPositions);
        if (foo == null)
            return "";

        String bar = ValueCodec.joinWith(",", foo);
        return ";BYSETPOS=" + bar;
    }

	public static String formatSetPositionsSpaced(short[] setPositions) {
 
        String[] foo = ValueCodec.shortsWithPlusSign(setPositions);
		if (foo == null)
			return "";

		String bar = ValueCodec.joinWith(" ", foo);
		return " " + bar;
	}
    
}
