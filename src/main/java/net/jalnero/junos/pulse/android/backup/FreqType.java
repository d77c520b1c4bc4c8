/*
 * Recurrence kinds, with monthly and yearly split by their driving value list.
 */
package net.jalnero.junos.pulse.android.backup;

enum FreqType { 
    Daily,
    Weekly,
    MonthlyByPosition,
    MonthlyByDay,
    YearlyByMonth,
    YearlyByDay,
    YearlyByWeek
}
