/*
 * Formats an end date with the shared RecurrenceParser.utcFormat, either as an ;UNTIL= rule part
 * or after a single space.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.Date;

final class UntilFormatter {
    public static String untilSuffix(Date dateTime) {
        return ";UNTIL=" + RecurrenceParser.utcFormat.format(dateTime);
    }

    public static String dateSuffix(Date dateTime) {
        return " " + RecurrenceParser.utcFormat.format(dateTime);
    }
}
