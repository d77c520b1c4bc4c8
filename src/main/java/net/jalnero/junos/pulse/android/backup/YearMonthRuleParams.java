/*
 * Holder for a yearly by-month rule's week numbers, weekdays, months and month days.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.ArrayList;

final class YearMonthRuleParams
{
    public short[] weekNumbers;
    
    public ArrayList weekdays;
    
    public byte[] months;
    
    public short[] monthDays;
}
