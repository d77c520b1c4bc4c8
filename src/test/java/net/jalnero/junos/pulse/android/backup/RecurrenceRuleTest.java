package net.jalnero.junos.pulse.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import net.jalnero.junos.pulse.android.backup.model.Participant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Restoring an event turns its vCalendar 1.0 recurrence into an RRULE. */
@RunWith(RobolectricTestRunner.class)
public class RecurrenceRuleTest {

    @Test
    public void restoredEventGetsItsRuleAsRRule() {
        Participant event = new Participant();
        VCalendarIo.parseEvent(event, "SUMMARY:Stand-up\r\nDTSTART:20240102T090000Z\r\nRRULE:W2 MO WE #10\r\n");
        assertEquals("FREQ=WEEKLY;INTERVAL=2;WKST=SU;BYDAY=MO,WE;COUNT=10", event.getAddress());
    }

    @Test
    public void eachRuleKindReadsItsValues() {
        assertEquals("FREQ=DAILY;COUNT=5", RecurrenceParser.toRRule("D1 #5"));
        assertEquals("FREQ=MONTHLY;BYMONTHDAY=1,15,-1;COUNT=3", RecurrenceParser.toRRule("MD1 1 15 1- #3"));
        assertEquals("FREQ=MONTHLY;BYSETPOS=2;WKST=SU;BYDAY=TU", RecurrenceParser.toRRule("MP1 2+ TU #0"));
        assertEquals("FREQ=YEARLY;INTERVAL=2;BYYEARDAY=100", RecurrenceParser.toRRule("YD2 100"));
    }

    @Test
    public void untilAndUnknownPrefixes() {
        assertEquals("FREQ=DAILY;UNTIL=20240301T000000Z", RecurrenceParser.toRRule("D1 20240301T000000Z"));
        assertNull(RecurrenceParser.toRRule("X1 #2"));
    }
}
