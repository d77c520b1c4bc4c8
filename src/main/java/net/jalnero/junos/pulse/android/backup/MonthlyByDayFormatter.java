/*
 * Builds monthly-by-day rules in two forms. The RRULE form is FREQ=MONTHLY, the interval,
 * BYMONTHDAY, then a count or UNTIL suffix. The compact form is MD, the interval, the spaced month
 * days, then a # count or a date suffix. The compact form always writes the interval, even 1,
 * while the RRULE form drops it.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.Date;

 final class MonthlyByDayFormatter
{

	public static String monthlyByDayRule(int interval, short[]monthDays, int count) {
		return "FREQ=MONTHLY" + IntervalFormatter.formatInterval(interval) + ByMonthDayFormatter.formatMonthDays(monthDays) + CountFormatter.formatCount(count);
	}

	private static String monthlyByDayRuleUntil(int interval, short[]monthDays, Date until) {
		return "FREQ=MONTHLY" + IntervalFormatter.formatInterval(interval) + ByMonthDayFormatter.formatMonthDays(monthDays) + UntilFormatter.untilSuffix(until);
	}

	public static String monthlyByDayCompact(int interval, short[]monthDays, int count) {
		return "MD" + String.valueOf(interval) + ByMonthDayFormatter.formatMonthDaysSpaced(monthDays) + CountFormatter.formatCountHash(count);
	}

	private static String monthlyByDayCompactUntil(int interval, short[]monthDays, Date until) {
		return "MD" + String.valueOf(interval) + ByMonthDayFormatter.formatMonthDaysSpaced(monthDays) + UntilFormatter.dateSuffix(until);
	}
	
}
