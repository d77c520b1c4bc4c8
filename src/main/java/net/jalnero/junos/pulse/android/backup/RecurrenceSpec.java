/*
 * Plain holder for the month positions and weekdays that the monthly rule builders read.
 */
package net.jalnero.junos.pulse.android.backup;

import java.util.ArrayList;

final class RecurrenceSpec {
    public short[] monthDays;
    public ArrayList weekdays;
}
