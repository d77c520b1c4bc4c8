/*
 * Builds yearly recurrence rules on listed days of the year, either as an iCalendar-style
 * FREQ=YEARLY string or as a compact YD string. Each form has a public count variant and a private
 * until variant.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.Date;

final class YearlyByYearDayRule 
{
    public static String yearlyByYearDayCount(final int interval, final short[] yearDays, final int count)
    {
        // No week start part is written here, unlike the by-month and by-week rules.
        return "FREQ=YEARLY"
                + IntervalFormatter.formatInterval(interval)
                + ByYearDayFormatter.formatYearDays(yearDays)
                + CountFormatter.formatCount(count);
    }
    private static String yearlyByYearDayUntil(final int interval, final short[] yearDays, final Date until)
    {
        return "FREQ=YEARLY"
                + IntervalFormatter.formatInterval(interval)
                + ByYearDayFormatter.formatYearDays(yearDays)
                + UntilFormatter.untilSuffix(until);
    }
    public static String yearDayCodeCount(final int interval, final short[] yearDays, final int count)
    {
        return "YD" + interval
                + ByYearDayFormatter.formatYearDaysSpaced(yearDays)
                + CountFormatter.formatCountHash(count);
    }
    /**
     * Same as the count form, but it ends with dateSuffix's until date instead of the hash count.
     */
    private static String yearDayCodeUntil(final int interval, final short[] yearDays, final Date until)
    {
        return "YD" + interval
                + ByYearDayFormatter.formatYearDaysSpaced(yearDays)
                + UntilFormatter.dateSuffix(until);
    }
}
