/*
 * Holder for a yearly by-week rule's week numbers and weekdays.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.ArrayList;

final class YearWeekRuleParams
{
    public short[] weekNumbers;
    
    public ArrayList weekdays;
}
