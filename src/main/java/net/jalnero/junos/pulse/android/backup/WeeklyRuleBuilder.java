/*
 * Builds weekly recurrence strings from an interval, a set of weekdays and either a count or an
 * end date. The result is either a FREQ=WEEKLY rule with a ;WKST=SU part, or a space-separated
 * form that starts with W and the interval. Unlike the monthly builders, there is no
 * month-position part. The W form writes the interval raw, so an interval of 2 gives W2.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.Date;
import java.util.EnumSet;

final class WeeklyRuleBuilder {
    public static String weeklyCountRule(int intervalN, EnumSet dayOfWeek, int n) {
        return "FREQ=WEEKLY" + IntervalFormatter.formatInterval(intervalN) + ";WKST=SU" + ByDayFormatter.formatWeekdays(dayOfWeek) + CountFormatter.formatCount(n);
    }

    private static String weeklyUntilRule(int intervalN, EnumSet dayOfWeek, Date until) {
        return "FREQ=WEEKLY" + IntervalFormatter.formatInterval(intervalN) + ";WKST=SU" + ByDayFormatter.formatWeekdays(dayOfWeek) + UntilFormatter.untilSuffix(until);
    }

    public static String weeklyPositionCount(int intervalN, EnumSet dayOfWeek, int n) {
        return "W" + String.valueOf(intervalN) + ByDayFormatter.formatWeekdaysSpaced(dayOfWeek) + CountFormatter.formatCountHash(n);
    }

    private static String weeklyPositionUntil(int intervalN, EnumSet dayOfWeek, Date until) {
        return "W" + String.valueOf(intervalN) + ByDayFormatter.formatWeekdaysSpaced(dayOfWeek) + UntilFormatter.dateSuffix(until);
    }
}
