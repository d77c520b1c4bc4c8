/*
 * Builds monthly recurrence strings from an interval, a RecurrenceSpec and either an occurrence
 * count or an end date. It produces two shapes: a semicolon-separated iCalendar-style rule that
 * starts with FREQ=MONTHLY and carries ;WKST=SU, and a space-separated form that starts with MP
 * followed by the interval. Each method only joins the outputs of the formatter classes, so the
 * order of the parts in the result is the order of the calls.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.Date;

final class MonthlyRuleBuilder {
    public static String monthlyCountRule(int interval, RecurrenceSpec recurrenceSpec, int count) {
        return "FREQ=MONTHLY" + IntervalFormatter.formatInterval(interval) + BySetPosFormatter.formatSetPositions(recurrenceSpec.monthDays) + ";WKST=SU" + ByDayFormatter.formatWeekdays(recurrenceSpec.weekdays) + CountFormatter.formatCount(count);
    }

    private static String monthlyUntilRule(int interval, RecurrenceSpec recurrenceSpec, Date date) {
        return "FREQ=MONTHLY" + IntervalFormatter.formatInterval(interval) + BySetPosFormatter.formatSetPositions(recurrenceSpec.monthDays) + ";WKST=SU" + ByDayFormatter.formatWeekdays(recurrenceSpec.weekdays) + UntilFormatter.untilSuffix(date);
    }

    public static String monthlyPositionCount(int interval, RecurrenceSpec recurrenceSpec, int count) {
        // The interval is written raw with String.valueOf, so an interval of 2 gives the prefix
        // MP2 ahead of the spaced month positions.
        return "MP" + String.valueOf(interval) + BySetPosFormatter.formatSetPositionsSpaced(recurrenceSpec.monthDays) + ByDayFormatter.formatWeekdaysSpaced(recurrenceSpec.weekdays) + CountFormatter.formatCountHash(count);
    }

    private static String monthlyPositionUntil(int interval, RecurrenceSpec recurrenceSpec, Date date) {
        return "MP" + String.valueOf(interval) + BySetPosFormatter.formatSetPositionsSpaced(recurrenceSpec.monthDays) + ByDayFormatter.formatWeekdaysSpaced(recurrenceSpec.weekdays) + UntilFormatter.dateSuffix(date);
    }
}
