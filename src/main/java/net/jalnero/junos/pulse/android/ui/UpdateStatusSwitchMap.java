package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse.android.util.UpdateStatus;

/**
 * Maps UpdateStatus ordinals to case numbers starting at 1; an unmapped value stays 0.
 */
final class UpdateStatusSwitchMap
{
	static final int[] statusMap;
    
    static
    {
        statusMap = new int[UpdateStatus.values().length];
        statusMap[UpdateStatus.UP_TO_DATE.ordinal()] = 1;
        statusMap[UpdateStatus.OUT_OF_DATE.ordinal()] = 2;
        statusMap[UpdateStatus.OVERDUE.ordinal()] = 3;
        statusMap[UpdateStatus.NEVER_RUN.ordinal()] = 4;
    }
}
