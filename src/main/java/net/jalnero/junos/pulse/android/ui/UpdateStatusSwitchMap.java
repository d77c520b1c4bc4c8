package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse.android.util.ScheduleState;

/**
 * Maps ScheduleState ordinals to case numbers starting at 1; an unmapped value stays 0.
 */
final class UpdateStatusSwitchMap
{
	static final int[] statusMap;
    
    static
    {
        statusMap = new int[ScheduleState.values().length];
        statusMap[ScheduleState.UP_TO_DATE.ordinal()] = 1;
        statusMap[ScheduleState.OUT_OF_DATE.ordinal()] = 2;
        statusMap[ScheduleState.OVERDUE.ordinal()] = 3;
        statusMap[ScheduleState.NEVER_RUN.ordinal()] = 4;
    }
}
