/*
 * Builds yearly by-week-number recurrence rules, either as an iCalendar-style FREQ=YEARLY string
 * or as a compact string starting with YW and the interval. Each form has a public count variant
 * and a private until variant.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.Date;

final class YearlyByWeekRule
{
    public static String yearlyByWeekCount(final int interval, final YearWeekRuleParams params, final int count)
    {
        // Here WKST=SU follows the week numbers rather than the interval. weekNumbers are written
        // as week numbers, not as set positions as in the by-month rule.
        return "FREQ=YEARLY"
                + IntervalFormatter.formatInterval(interval)
                + ByWeekNoFormatter.formatWeekNumbers(params.weekNumbers)
                + ";WKST=SU"
                + ByDayFormatter.formatWeekdays(params.weekdays)
                + CountFormatter.formatCount(count);
    }
    private static String yearlyByWeekUntil(final int interval, final YearWeekRuleParams params, final Date until)
    {
        return "FREQ=YEARLY"
                + IntervalFormatter.formatInterval(interval)
                + ByWeekNoFormatter.formatWeekNumbers(params.weekNumbers)
                + ";WKST=SU"
                + ByDayFormatter.formatWeekdays(params.weekdays)
                + UntilFormatter.untilSuffix(until);
    }
    public static String yearWeekCodeCount(final int interval, final YearWeekRuleParams params, final int count)
    {
        // The compact form carries week numbers, then weekdays, then the hash count, with no week
        // start.
        return "YW" + interval
                + ByWeekNoFormatter.formatWeekNumbersSpaced(params.weekNumbers)
                + ByDayFormatter.formatWeekdaysSpaced(params.weekdays)
                + CountFormatter.formatCountHash(count);
    }
    private static String yearWeekCodeUntil(final int interval, final YearWeekRuleParams params, final Date until)
    {
        return "YW" + interval
                + ByWeekNoFormatter.formatWeekNumbersSpaced(params.weekNumbers)
                + ByDayFormatter.formatWeekdaysSpaced(params.weekdays)
                + UntilFormatter.dateSuffix(until);
    }
}
