package net.jalnero.junos.pulse.android.backup;

import java.util.Date;

 final class DailyFormatter
{
    
    /**
     * Creates a daily recurrence rule that ends after a number of occurrences
     */
    public static String dailyRule(int interval, int count) {
        // With a count of 0, the rule has no end, for example "FREQ=DAILY;INTERVAL=2".
        return "FREQ=DAILY" + IntervalFormatter.formatInterval(interval) + CountFormatter.formatCount(count);
    }

    /**
     * Creates a daily recurrence rule that ends at a specific time
     */
    private static String dailyRuleUntil(int interval, Date until) {
        return "FREQ=DAILY" + IntervalFormatter.formatInterval(interval) + UntilFormatter.untilSuffix(until);
    }

    /**
     * Creates a compact daily rule that ends after a number of occurrences
     */
    public static String dailyCompact(int interval, int count) {
        // For example, interval 2 and count 5 give "D2 #5". A count of 0 gives "D2 #0".
        return "D" + String.valueOf(interval) + CountFormatter.formatCountHash(count);
    }

    /**
     * Creates a compact daily rule that ends at a specific time
     */
    private static String dailyCompactUntil(int interval, Date until) {
        return "D" + String.valueOf(interval) + UntilFormatter.dateSuffix(until);
    }
    
}
