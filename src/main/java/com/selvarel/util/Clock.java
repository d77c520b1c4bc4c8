package com.selvarel.util;

/**
 * Wall-clock access.
 */
public final class Clock {

    /**
     * Retrieves the current system time in milliseconds since the Unix epoch.
     *
     * @return Current time as milliseconds since January 1, 1970 UTC.
     */
    private static long now() {
        // This is wall-clock time, which moves when the system clock is adjusted, so differences
        // between readings can be negative.
        final long startTime = System.currentTimeMillis();
        return startTime;
    }
}
