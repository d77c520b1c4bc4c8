/*
 * Enumerates four schedule states, from NEVER_RUN to OVERDUE, carrying no data.
 */
package net.jalnero.junos.pulse.android.util;

public enum ScheduleState {

    NEVER_RUN,
    UP_TO_DATE,
    OUT_OF_DATE,
    OVERDUE;
}
