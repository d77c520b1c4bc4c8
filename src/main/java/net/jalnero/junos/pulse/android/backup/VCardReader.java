package net.jalnero.junos.pulse.android.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.Participant;
import net.jalnero.junos.pulse.android.backup.model.Schedule;

/**
 * Reads a backup file as BackupRestoreTask writes it: vCards, then calendars, each calendar with
 * its X-CALNAME and its events. Every block is handed to the parser of its own format.
 */
final class VCardReader {
	private static final String CRLF = "\r\n";
	private final List<CalendarEvent> contacts = new Vector<CalendarEvent>();
	private final List<Schedule> schedules = new Vector<Schedule>();

	public final void read(BufferedReader reader) throws IOException {
		// The vCard parser dispatches through the handlers that the format's instance registers.
		VCardFormat.getInstance();
		StringBuilder block = null;
		Schedule schedule = null;
		for (String line; (line = reader.readLine()) != null; ) {
			String upper = line.trim().toUpperCase();
			if (upper.equals("BEGIN:VCARD") || upper.equals("BEGIN:VEVENT")) {
				block = new StringBuilder();
			} else if (upper.equals("END:VCARD") && block != null) {
				CalendarEvent contact = new CalendarEvent();
				VCardFormat.parseVCard(contact, block.toString());
				contacts.add(contact);
				block = null;
			} else if (upper.equals("END:VEVENT") && block != null) {
				Participant event = new Participant();
				VCalendarIo.parseEvent(event, block.toString());
				if (schedule != null) {
					schedule.addParticipant(event);
				}
				block = null;
			} else if (upper.equals("BEGIN:VCALENDAR")) {
				schedule = new Schedule();
			} else if (upper.equals("END:VCALENDAR") && schedule != null) {
				schedules.add(schedule);
				schedule = null;
			} else if (block != null) {
				block.append(line).append(CRLF);
			} else if (schedule != null && upper.startsWith("X-CALNAME") && line.indexOf(':') > 0) {
				schedule.setLocation(line.substring(line.indexOf(':') + 1));
			}
		}
	}

	public final List<CalendarEvent> getContacts() {
		return contacts;
	}

	public final List<Schedule> getSchedules() {
		return schedules;
	}
}
