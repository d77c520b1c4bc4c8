/*
 * Backs up and restores device calendars through the Android calendar content provider, picking
 * the provider authority and column names by SDK level. For backup, getSchedules lists calendar
 * ids, turns each calendar into a Schedule whose participants are its events, and readEvent copies
 * event columns, formatted start and end times and any reminders into Participant fields. For
 * restore, restoreSchedule picks a target calendar by display name or falls back to the first
 * visible one. Then saveEvent matches each participant against existing rows via queryEvents and
 * inserts, updates or skips it before adding reminders. The inherited dateFormat and the
 * lastEventId field are shared state across these calls.
 */
package net.jalnero.junos.pulse.android.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.backup.model.Participant;
import net.jalnero.junos.pulse.android.backup.model.Schedule;
import net.jalnero.junos.pulse.android.util.Logger;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class CalendarAPISdk3 extends CalendarApi {

	/**
	 * The Constant TAG for logging.
	 */
	protected final static String TAG = "CalendarAPISdk3";
	
	/**
	 * Column indices into the query projections; in the event projection of getEventsForCalendar,
	 * 0 is _id and 10 is duration, so for example 5 is rrule, 6 is hasAlarm and 8 is allDay.
	 */
	private static final int CONST_INT_0 = 0;
	private static final int CONST_INT_1 = 1;
	private static final int CONST_INT_2 = 2;
	private static final int CONST_INT_3 = 3;
	private static final int CONST_INT_4 = 4;
	private static final int CONST_INT_5 = 5;
	private static final int CONST_INT_6 = 6;
	private static final int CONST_INT_7 = 7;
	private static final int CONST_INT_8 = 8;
	private static final int CONST_INT_9 = 9;
	private static final int CONST_INT_10= 10;

	/**
	 * Highest event id read so far; rows with a lower or equal id are skipped.
	 */
	private long lastEventId = -1L;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final List getSchedules() {
		// Backup and restore both set UTC on the shared formatter before using it, so times are
		// formatted and parsed in the same zone on both sides.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		List schedules = new Vector();
		for (int id : getCalendarIds()) {
			Schedule schedule = getCalendar(id);
			// Calendars without any events are left out of the result.
			if (!schedule.getParticipants().isEmpty()) {
				schedules.add(schedule);
			}
		}
		return schedules;
	}

	/**
	 * Retrieves the specified calendar by id.
	 * 
	 * @param calendarId
	 *            The calendar id
	 */
	private Schedule getCalendar(int calendarId) {
		Schedule schedule = null;
		Uri uri = Uri.parse(getCalendarsUri() + "calendars");
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { "_id", "displayName" }, "_id=?",
				new String[] { String.valueOf(calendarId) }, "_id ASC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				schedule = new Schedule();
				// The calendar _id is kept in the timestamp field and the display name in
				// location; restoreSchedule later looks the calendar up by that location.
				schedule.setTimestamp(Long
						.valueOf(cursor.getLong(CONST_INT_0)));
				schedule.setLocation(cursor.getString(CONST_INT_1));
				schedule.addParticipants(getEventsForCalendar(calendarId));
			}
			cursor.close();
		}
		return schedule;
	}

	/**
	 * Retrieves the list of events for the specified calendar.
	 * 
	 * @param calendarId
	 *            The calendar id
	 */
	private List getEventsForCalendar(int calendarId) {
		// Reset for each calendar so the increasing-id check in readEvent starts fresh; otherwise
		// events of this calendar whose ids are below the last id of a previously read calendar
		// would be skipped.
		lastEventId = -1;
		List events = new Vector();
		Uri.Builder builder = Uri.parse(getEventsUri()).buildUpon();
		Cursor cursor = context.getContentResolver().query(
				builder.build(),
				new String[] { "_id", "title", "description", "dtstart",
						"dtend", "rrule", "hasAlarm", "eventLocation",
						"allDay", "eventTimezone", "duration" },
				getCalendarIdColumn(), new String[] { String.valueOf(calendarId) },
				null);
		if (cursor != null && cursor.moveToFirst()) {
			boolean hasMore = true;
			while (hasMore) {
				Participant event = readEvent(cursor);
				if (event != null) {
					events.add(event);
				}
				hasMore = cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return events;
	}

	/**
	 * Builds an equality query from the fields the participant carries, to find event rows already
	 * on the device that match it. saveEvent reads _id and rrule (indices 0 and 2) from the
	 * returned cursor and closes it. Example: a participant with only a title and a parseable
	 * start, not all-day and not recurring, yields "calendar_id=? and title=? and dtstart=? and
	 * dtend=?".
	 */
	private Cursor queryEvents(Participant e) {
		Uri.Builder builder = Uri.parse(getEventsUri()).buildUpon();

		StringBuffer whereClause = new StringBuffer("calendar_id=?");
		List paramList = new Vector();
		// The sequence number holds the target calendar id set by restoreSchedule.
		paramList.add(String.valueOf(e.getSequenceNumber()));
		if (e.getPhone() != null) {
			whereClause.append(" and title=?");
			paramList.add(e.getPhone());
		}
		if (e.getFax() != null) {
			whereClause.append(" and description=?");
			paramList.add(e.getFax());
		}
		long dtstart;
		long dtend = 0;
		if (e.getName() != null) {
			try {
				// If the start text cannot be parsed, the exception is only logged and no dtstart
				// condition is added.
				Date startDate = dateFormat.parse(e.getName());
				dtstart = startDate.getTime();

				whereClause.append(" and dtstart=?");
				paramList.add(String.valueOf(dtstart));
			} catch (Exception ex) {
				Logger.info("Restore events: dtstart date converion exception."
						+ ex);
			}
		}

		// dtend stays 0 when the end text is null or unparseable, and the dtend condition further
		// down then compares against 0.
		if (e.getRole() != null) {
			try {
				Date endDate = dateFormat.parse(e.getRole());
				dtend = endDate.getTime();

			} catch (Exception ex) {
				Logger.info("Restore events: dtend date converion exception."
						+ ex);
			}
		}

		// All-day and recurring events are matched without dtend; recurring rows are written with
		// a duration instead of dtend by buildEventValues.
		boolean useEndTime = false;
		if (e.isRequired()) {
			whereClause.append(" and allDay=?");
			paramList.add("1");
			useEndTime = true;
		}
		if (e.getAddress() != null) {
			if (!TextUtils.isEmpty(e.getZip())) {
				whereClause.append(" and duration=?");
				paramList.add(e.getZip());
			}
			useEndTime = true;
		}
		if (e.getUrl() != null) {
			whereClause.append(" and eventlocation=?");
			paramList.add(e.getUrl());
		}
		// Any alarm text only adds a hasAlarm=1 condition; the reminders themselves are compared
		// later in insertReminder.
		if (!TextUtils.isEmpty(e.getCity())) {
			whereClause.append(" and hasAlarm=?");
			paramList.add("1");
		}
		if (!useEndTime) {
			whereClause.append(" and dtend=?");
			paramList.add(String.valueOf(dtend));
		}
		Cursor limitCursor = context.getContentResolver().query(
				builder.build(),
				new String[] { "_id", "title", "rrule" }, new String(whereClause),
				(String[]) paramList.toArray(new String[paramList.size()]),
				null);

		return limitCursor;
	}

	/**
	 * Reads the current calendar event from the provided cursor.
	 * 
	 * @param cursor
	 *            The cursor
	 */
	private Participant readEvent(Cursor cursor) {
		// Returns null for a row whose id is not above lastEventId, so a row with a lower or equal
		// id than one already read is skipped.
		Participant event = null;
		long id = cursor.getLong(CONST_INT_0);
		if (lastEventId < id) {
			event = new Participant();
			lastEventId = id;
			event.setPhone(cursor.getString(CONST_INT_1));
			event.setFax(cursor.getString(CONST_INT_2));
			event.setAddress(cursor.getString(CONST_INT_5));
			event.setUrl(cursor.getString(CONST_INT_7));
			event.setEntityId(Long.valueOf(id));
			Date start = new Date(cursor.getLong(CONST_INT_3));
			Date end = new Date(cursor.getLong(CONST_INT_4));
			// Start and end are kept as formatted text in name and role; restore parses them back
			// with the same formatter.
			event.setName(dateFormat.format(start));
			event.setRole(dateFormat.format(end));
			event.setZip(cursor.getString(CONST_INT_10));
			event.setRegion(cursor.getString(CONST_INT_9));
			event.setRequired(cursor.getInt(CONST_INT_8) == CONST_INT_1);
			// loadReminders relies on the entity id and the formatted start set above, so it must
			// run after them.
			boolean hasAlarm = cursor.getInt(CONST_INT_6) == CONST_INT_1;
			if (hasAlarm) {
				loadReminders(event);
			}
		}
		return event;
	}

	/**
	 * Retrieves the calendar ids.
	 */
	private Integer[] getCalendarIds() {
		Uri uri = Uri.parse(getCalendarsUri() + "calendars");
		// On SDK 11 and above the filter is null, so every calendar is listed.
		Cursor cursor = context.getContentResolver().query(uri, new String[] { "_id" }, getHiddenFilter(), null, null);
		List ids = new Vector<Integer>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				ids.add(Integer.valueOf(cursor.getInt(0)));
			}
			cursor.close();
		}
		return (Integer[]) ids.toArray(new Integer[0]);
	}

	/**
	 * Returns the appropriate version of the calendar uri.
	 */
	private static String getCalendarsUri() {
		return Build.VERSION.SDK_INT < 8 ? "content://calendar/"
				: "content://com.android.calendar/";
	}

	/**
	 * Returns the appropriate version of the events uri.
	 */
	private static String getEventsUri() {
		return Build.VERSION.SDK_INT < 8 ? "content://calendar/events"
				: "content://com.android.calendar/events";
	}

	/**
	 * Returns the appropriate version of the reminders uri.
	 */
	private static String getRemindersUri() {
		return Build.VERSION.SDK_INT < 8 ? "content://calendar/reminders"
				: "content://com.android.calendar/reminders";
	}

	/**
	 * Returns the appropriate hidden column.
	 */
	private static String getHiddenFilter() {
		return Build.VERSION.SDK_INT < 11 ? "hidden=0" : null;
	}

	/**
	 * Returns the id filter using the right column name.
	 */
	private static String getCalendarIdColumn() {
		// Selection with a single placeholder; the caller supplies the calendar id as its
		// argument.
		return Build.VERSION.SDK_INT < 8 ? "Calendars._id=?" : "calendar_id=?";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean restoreSchedule(Schedule calendar) {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		boolean success = true;
		String calendarName = null;
		Long calendarId = null;

		Uri calendarsUri = Uri.parse(getCalendarsUri() + "calendars");

		calendarName = calendar.getLocation();

		// Looks for an existing calendar whose display name equals the one saved at backup.
		if (calendarName != null) {
			// Get calendar id first
			Cursor selectedCalendar = context.getContentResolver().query(
					calendarsUri, new String[] { "_id" },
					"displayName=?", new String[] { calendarName }, null);
			if (selectedCalendar != null) {
				if (selectedCalendar.moveToFirst()) {
					calendarId = selectedCalendar.getLong(CONST_INT_0);
					selectedCalendar.close();
				}
			}
		}
		// Falls back to the lowest-id calendar passing the hidden filter.
		if (calendarId == null) {
			// If calendar id is NULL, the calendar with the given name is not
			// available. Hence, we
			// will use one of the visibile calendars available.
			Cursor visibleCalendar = context.getContentResolver().query(
					calendarsUri, new String[] { "_id" }, getHiddenFilter(),
					null, "_id ASC");
			if (visibleCalendar != null) {
				if (visibleCalendar.moveToFirst()) {
					calendarId = visibleCalendar.getLong(CONST_INT_0);
					visibleCalendar.close();
				}
			}
		}
		if (calendarId != null) {
			for (Iterator i = calendar.getParticipants().iterator(); i
					.hasNext();) {
				Participant e = (Participant) i.next();
				// Each event is pointed at the chosen calendar id before saving; the first failed
				// save stops the loop and returns false, keeping the events already saved.
				e.setSequenceNumber(calendarId);
				if (!saveEvent(e)) {
					success = false;
					break;
				}
			}
		} else {
			// No calendar could be found at all, so nothing is restored.
			success = false;
		}
		return success;
	}

	/**
	 * Inserts a reminder for the event unless an identical one already exists.
	 * 
	 * @param reminder
	 *            The reminder field
	 * @param event
	 *            The calendar event
	 * @param id
	 *            The uri of the newly inserted event
	 * @param eventid
	 *            The id of the event already on the device
	 * @param isOnDevice
	 *            Whether the event already exists on the device
	 */
	private void insertReminder(String reminder, Participant event, Uri id,
			long eventid, boolean isOnDevice) {

		// An empty reminder string is skipped, such as the empty first piece produced when
		// saveEvent splits on ":JPULSE:".
		if (TextUtils.isEmpty(reminder)) {
			return;
		}

		ContentValues reminders = new ContentValues();
		ContentResolver cr = context.getContentResolver();
		boolean isDuplicate = false;

		StringBuffer searchAttr = new StringBuffer(" event_id=? and method=?");
		List remParamList = new Vector();

		// The event id comes from the matched device row, or from the last path segment of the uri
		// returned by the insert.
		if (isOnDevice) {
			reminders.put("event_id", eventid);
			remParamList.add(String.valueOf(eventid));
		} else if (id != null) {
			reminders.put("event_id", id.getLastPathSegment());
			remParamList.add(String.valueOf(id
					.getLastPathSegment()));
		}
		// Expects "alarmTime;method;" as written by loadReminders; for example "X;1;" splits into
		// ["X", "1"] because trailing empty pieces are dropped, so method 1 is used, while a
		// string with no second field gets method 0.
		String[] attrs = reminder.split(";");
		if (attrs.length >= CONST_INT_2) {
			reminders.put("method", attrs[CONST_INT_1]);
			remParamList.add(attrs[1]);
		} else {
			reminders.put("method", 0);
			remParamList.add("0");
		}

		// A string made only of separators, such as ";", splits into an empty array, so no minutes
		// are set or matched.
		if (attrs.length > 0) {
			String remindertime = computeAlarmMinutes(attrs[CONST_INT_0], event.getName());
			reminders.put("minutes", remindertime);
			searchAttr.append("and minutes=?");
			remParamList.add(remindertime);
		}

		try {
			Uri remindersuri = Uri.parse(getRemindersUri());
			Uri.Builder rembuilder = remindersuri.buildUpon();
			Cursor limitCursor = context.getContentResolver()
					.query(rembuilder.build(),
							new String[] { "_id" }, new String(searchAttr),
							(String[]) remParamList.toArray(new String[0]), null);

			// A reminder row with the same event, method and minutes counts as a duplicate and is
			// not inserted again.
			if (limitCursor != null) {
				if (limitCursor.moveToFirst()) {
					isDuplicate = true;
				}
			}

			if (isDuplicate == false) {
				cr.insert(Uri.parse(getRemindersUri()),
						reminders);
			}

			limitCursor.close();
		} catch (Exception e) {
			Logger.error("Error while parsing the reminders" + e);
		}
	}

	/**
	 * Stores the calendar event.
	 * 
	 * @param e
	 *            The calendar event
	 */
	private boolean saveEvent(Participant e) {
		// Finds device rows via queryEvents and compares their recurrence rules to decide between
		// skipping, updating and inserting. Returns false for a null event, when event values
		// cannot be built, or when a provider call throws.
		Uri eventUri = null, oldEventUri;
		long eid = 0;
		boolean success = false;
		if (e != null) {
			boolean isOnDevice = false;
			boolean isEventAvailable = false;
			boolean isRepeatInfoSame = false;
			String rrule = null;
			ContentValues values = null;
			Cursor limitCursor = queryEvents(e);
			if (limitCursor != null) {
				if (limitCursor.moveToFirst()) {
					boolean hasMore = true;
					isOnDevice = true;

					while (hasMore) {
						eid = limitCursor.getLong(CONST_INT_0);
						rrule = limitCursor.getString(CONST_INT_2);

						// Rules count as the same when both are absent or both present and equal
						// ignoring case; a match stops the loop and the event is neither inserted
						// nor updated.
						if (rrule == null && e.getAddress() == null) {
							isRepeatInfoSame = true;
						} else if (rrule != null && e.getAddress() != null) {

							isRepeatInfoSame = e.getAddress().equalsIgnoreCase(
									rrule) ? true : false;
						} else {
							isRepeatInfoSame = false;
						}
						if (isRepeatInfoSame) {
							isEventAvailable = true;
							isOnDevice = true;
							break;
						} else {

							// This is a recurring event
							if (!TextUtils.isEmpty(e.getAddress())
									&& !TextUtils.isEmpty(rrule)
									&& rrule.length() != e.getAddress().length()) {

								// Once a row's rule differs in length from the participant's,
								// isOnDevice stays false unless a later row matches, and the event
								// is inserted as new; rules of equal length that differ leave
								// isOnDevice true, so the last row read is updated.
								isOnDevice = false;
							}

						}

						hasMore = limitCursor.moveToNext();
					} // if more data available
				}
				limitCursor.close();
			}
			try {
				ContentResolver cr = context.getContentResolver();

				// Values are only needed when the event must be inserted or updated; building them
				// also strips separators from the stored start and end text.
				if (!isEventAvailable) {
					values = buildEventValues(e);
					if (values == null) {
						return success;
					}

				}
				// On update eventUri stays null, so insertReminder uses eid as the event id.
				if (!isOnDevice) {
					eventUri = cr.insert(Uri.parse(getEventsUri()), values);
				} else {
					if (!isEventAvailable) {

						oldEventUri = ContentUris.withAppendedId(
								Uri.parse(getEventsUri()), eid);
						cr.update(oldEventUri, values, null, null);
					}
				}

				String alarms = e.getCity();
				if (alarms != null) {
					// Text from loadReminders starts with ":JPULSE:", so
					// ":JPULSE:A;1;:JPULSE:B;0;" splits into ["", "A;1;", "B;0;"] and the empty
					// first piece is ignored by insertReminder.
					if (alarms.contains(":JPULSE:")) {
						String[] alarmSet = alarms.split(":JPULSE:");
						for (int i = 0; i < alarmSet.length; i++) {
							insertReminder(alarmSet[i], e, eventUri, eid,
									isOnDevice);
						}
					} else {
						insertReminder(e.getCity(), e, eventUri, eid,
								isOnDevice);
					}
				}

				success = true;
			} catch (Exception ex) {

				Logger.exception("Failed to add the calendar event", ex);
			}
		}
		return success;
	}

	/**
	 * Builds the calendar event values.
	 * 
	 * @param e
	 *            The event
	 */
	private static ContentValues buildEventValues(Participant e
			) {
		// Returns null when the start or end text is null or cannot be parsed, since the exception
		// is caught and logged here.
		long d = 0;
		ContentValues values = new ContentValues();

		try {
			values.put("calendar_id", e.getSequenceNumber());

			if (!TextUtils.isEmpty(e.getPhone())) {
				values.put("title", e.getPhone());
			}
			if (!TextUtils.isEmpty(e.getFax())) {
				values.put("description", e.getFax());
			}
			if (!TextUtils.isEmpty(e.getUrl())) {
				values.put("eventLocation", e.getUrl());
			}
			if (!TextUtils.isEmpty(e.getCity())) {
				values.put("hasAlarm", 1);
			}

			// Removes colons, or if there are none, dots, from the date text and writes the result
			// back on the participant; insertReminder then uses that text as the start when
			// computing reminder minutes.
			if (e.getName().contains(":")) {
				e.setName(e.getName().replaceAll(":", ""));
			} else if (e.getName().contains(".")) {
				e.setName(e.getName().replaceAll("[.]", ""));
			}
			Date startDate = dateFormat.parse(e.getName());
			d = startDate.getTime();
			values.put("dtstart", d);

			if (e.getRole().contains(":")) {
				e.setRole(e.getRole().replaceAll(":", ""));
			} else if (e.getRole().contains(".")) {
				e.setRole(e.getRole().replaceAll("[.]", ""));
			}
			Date endDate = dateFormat.parse(e.getRole());
			d = endDate.getTime();

			if (!TextUtils.isEmpty(e.getRegion())) {
				values.put("eventTimezone", e.getRegion());
			}

			if (e.isRequired()) {
				values.put("allDay", 1);
			}

			// Recurring events get rrule and, if present, duration but no dtend; other events get
			// the parsed end time as dtend.
			if (!TextUtils.isEmpty(e.getAddress())) {
				values.put("rrule", e.getAddress());
				if (!TextUtils.isEmpty(e.getZip())) {
					values.put("duration", e.getZip());
				}
			} else {
				values.put("dtend", d);
			}
		} catch (Exception ex) {
			Logger.exception("Failed to get the calendar event details", ex);
			values = null;
		}

		return values;
	}

	/**
	 * Loads the reminders for the calendar event.
	 * 
	 * @param e
	 *            The calendar event
	 */
	private void loadReminders(Participant e) {
		// Encodes each reminder row as ":JPULSE:" followed by the alarm time and the method, each
		// followed by ";", and stores the joined text in the city field. For example, reminders of
		// 15 and 60 minutes give two segments timed 15 and 60 minutes before the start.
		StringBuffer alarmSet = null;
		// Query the reminders associated with this event
		Cursor cursor = context.getContentResolver().query(
				Uri.parse(getRemindersUri()), new String[] { "minutes", "method" },
				"event_id=" + e.getEntityId(), null, null);

		boolean hasMore = cursor.moveToFirst();
		if (hasMore) {
			alarmSet = new StringBuffer();
		}
		while (hasMore) {
			Date start, alarm;
			try {
				start = dateFormat.parse(e.getName());
				// The minutes column is converted to milliseconds: 15 minutes is 15 * 60 * 1000 =
				// 900000 ms before start.
				alarm = new Date(start.getTime() - cursor.getLong(CONST_INT_0) * 60 * 1000);
				alarmSet.append(":JPULSE:" + dateFormat.format(alarm) + ";"
						+ cursor.getString(CONST_INT_1) + ";");
				hasMore = cursor.moveToNext();
			} catch (ParseException ex) {
				Logger.exception("Failed to set the alarm field on the event", ex);
			}
		}
		cursor.close();
		// When the event has no reminder rows the city field is left unchanged.
		if (alarmSet != null) {
			e.setCity(new String(alarmSet));
		}
	}

	/**
	 * Parses and formats the alarm field.
	 * 
	 * @param alarm
	 *            The alarm field
	 * @param start
	 *            The calendar event start date
	 */
	private static String computeAlarmMinutes(String alarm, String start) {

		// Returns "0" when either text fails to parse or the alarm falls after the start. Example:
		// start 10:00 and alarm 09:45 differ by 900000 ms, and 900000 / 60000 gives "15".
		String minutes = "0";

		try {
			Date startDate = dateFormat.parse(start);
			Date alarmDate = dateFormat.parse(alarm);
			long diff = (startDate.getTime() - alarmDate.getTime()) / (60 * 1000);
			if (diff >= 0) {
				minutes = String.valueOf(diff);
			}
		} catch (Exception ex) {
			Logger.exception("Failed to format the event alarm", ex);
		}

		return minutes;
	}

	/**
	 * Deletes all calendar events; if that fails, deletes the calendars one
	 * by one.
	 */
	@Override
	public final boolean deleteAll() {
		// Tries one delete of every row under the events uri; only if that call throws does it
		// fall back to deleting each calendar row by id.
		boolean success = false;
		try {
			Uri uri = Uri.parse(getEventsUri());
			context.getContentResolver().delete(uri, null, null);
			success = true;
		} catch (Exception ex) {
			try {
				Uri uri = Uri.parse(getCalendarsUri() + "calendars");
				Cursor cursor = context.getContentResolver().query(uri,
						new String[] { "_id" }, null, null, "_id ASC");

				if (cursor != null) {
					int count = 0;
					while (cursor.moveToNext()) {
						String id = cursor.getString(CONST_INT_0);
						// Adds the number of rows the provider reports deleted for this calendar
						// id to the logged total.
						count += context.getContentResolver().delete(uri,
								"Calendars._id=" + id, null);
					}
					Logger.info("Deleted " + count + " calendars.");
				}
				cursor.close();
				success = true;
			} catch (Exception e) {
				Logger.exception("Failed to delete the calendars.", ex);
			}
		}
		return success;
	}

}
