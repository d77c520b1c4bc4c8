/*
 * Keys recognized in RRULE text; toCompact maps each case-insensitive key name to one.
 */
package net.jalnero.junos.pulse.android.backup;

enum RuleProperty {
    Frequency,
    Interval,
    Count,
    Until,
    ByMonth,
    ByYearDay,
    ByMonthDay,
    BySetPosition,
    ByDay, // Weekdays
    WeekStart,
    ByWeekNo, 
    
}
