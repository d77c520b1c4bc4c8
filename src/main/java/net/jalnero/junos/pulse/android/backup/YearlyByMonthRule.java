/*
 * Builds yearly by-month recurrence rules in two text forms: an iCalendar-style FREQ=YEARLY
 * string, and a compact string that starts with YM and the interval. Each form has a count variant
 * and an until variant, which differ only in their last part; the until variants are private.
 * Shared formatters supply the pieces, and the order of joining fixes the order of the output
 * parts.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.Date;

final class YearlyByMonthRule 
{
    public static String yearlyByMonthCount(final int interval, final YearMonthRuleParams params, final int count)
    {
        // With no weekdays, the rule repeats on the month days. Otherwise weekdays are written,
        // weekNumbers become set positions, and monthDays is left out.
        if (params.weekdays == null || params.weekdays.isEmpty())
        {
            // Week start is always Sunday and comes right after the interval.
            return "FREQ=YEARLY"
                    + IntervalFormatter.formatInterval(interval)
                    + ";WKST=SU"
                    + ByMonthDayFormatter.formatMonthDays(params.monthDays)
                    + ByMonthFormatter.formatMonths(params.months)                    
                    + CountFormatter.formatCount(count);
        }
        else
        {
            return "FREQ=YEARLY"
                    + IntervalFormatter.formatInterval(interval)
                    + ";WKST=SU"
                    + ByDayFormatter.formatWeekdays(params.weekdays)
                    + ByMonthFormatter.formatMonths(params.months)                    
                    + BySetPosFormatter.formatSetPositions(params.weekNumbers)
                    + CountFormatter.formatCount(count);
        }
    }
    private static String yearlyByMonthUntil(final int interval, final YearMonthRuleParams params, final Date until)
    {
        if (params.weekdays == null || params.weekdays.isEmpty())
        {
            return "FREQ=YEARLY"
                    + IntervalFormatter.formatInterval(interval)
                    + ";WKST=SU"
                    + ByMonthDayFormatter.formatMonthDays(params.monthDays)
                    + ByMonthFormatter.formatMonths(params.months)                    
                    + UntilFormatter.untilSuffix(until);
        }
        else
        {
            return "FREQ=YEARLY"
                    + IntervalFormatter.formatInterval(interval)
                    + ";WKST=SU"
                    + ByDayFormatter.formatWeekdays(params.weekdays)
                    + ByMonthFormatter.formatMonths(params.months)                    
                    + BySetPosFormatter.formatSetPositions(params.weekNumbers)
                    + UntilFormatter.untilSuffix(until);
        }
    }
    public static String yearMonthCodeCount(final int interval, final YearMonthRuleParams params, final int count)
    {
        // Unlike the FREQ form, this passes all four fields to their formatters every time, in the
        // order months, set positions, weekdays, month days, and ends with the count in hash form.
        return "YM" + interval
                + ByMonthFormatter.formatMonthsSpaced(params.months)                
                + BySetPosFormatter.formatSetPositionsSpaced(params.weekNumbers)
                + ByDayFormatter.formatWeekdaysSpaced(params.weekdays)
                + ByMonthDayFormatter.formatMonthDaysSpaced(params.monthDays)
                + CountFormatter.formatCountHash(count);
    }
    private static String yearMonthCodeUntil(final int interval, final YearMonthRuleParams params, final Date until)
    {
        return "YM" + interval
                + ByMonthFormatter.formatMonthsSpaced(params.months)                
                + BySetPosFormatter.formatSetPositionsSpaced(params.weekNumbers)
                + ByDayFormatter.formatWeekdaysSpaced(params.weekdays)
                + ByMonthDayFormatter.formatMonthDaysSpaced(params.monthDays)
                + UntilFormatter.dateSuffix(until);
    }
}
