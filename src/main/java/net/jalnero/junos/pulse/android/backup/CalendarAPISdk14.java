/*
 * Backs up and restores the device's calendars through the Android CalendarContract provider.
 * getSchedules visits each visible calendar and reads its events into Participant objects, whose
 * generic fields carry the event columns: title, description, recurrence rule, start and end
 * formatted with the shared dateFormat, and reminders packed into one string. restoreSchedule
 * picks a target calendar and writes each event back, reusing a matching row where it can and
 * inserting only reminders that are not already stored. Both entry points set dateFormat to UTC
 * before any formatting or parsing. lastEventId is instance state that readEvent relies on and
 * that is reset before each calendar's events are read.
 */
package net.jalnero.junos.pulse.android.backup;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.backup.model.Participant;
import net.jalnero.junos.pulse.android.backup.model.Schedule;
import net.jalnero.junos.pulse.android.util.FileLogger;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class CalendarAPISdk14 extends CalendarApi{

	/**
	 * Cursor positions for the eleven-column event projections in loadEvents and loadCalendar;
	 * readEvent reads by position, so those projections must keep this order.
	 */
	private static final int COL_ID = 0;
	private static final int COL_TITLE = 1;
	private static final int COL_DESCRIPTION = 2;
	private static final int COL_DTSTART = 3;
	private static final int COL_DTEND = 4;
	private static final int COL_RRULE = 5;
	private static final int COL_HAS_ALARM = 6;
	private static final int COL_EVENT_LOCATION = 7;
	private static final int COL_ALL_DAY = 8;
	private static final int COL_EVENT_TIMEZONE = 9;
	private static final int COL_DURATION = 10;

	protected static final String TAG = "CalendarAPISdk14";
	/**
	 * Highest event id accepted so far in the current pass; readEvent drops any row whose id is
	 * not greater than this.
	 */
	private long lastEventId = -1;

	public CalendarAPISdk14(){

	}	

	@Override
	public final List getSchedules(){
		// UTC is set here so readEvent formats start and end times, and loadReminders parses them
		// back, in one fixed zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		List calendars = new Vector();
		for(int calendarId : getCalendarIds()){
			Schedule cal = loadCalendar(calendarId);
			// Calendars without events are left out of the backup.
			if(!(cal.getParticipants().isEmpty())){
				calendars.add(cal);
			}
		}
		return calendars;
	}


	@Override
	public final boolean restoreSchedule(Schedule cal){
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String location = cal.getLocation();
		Long calendarId = null;
		// The Schedule's location holds a calendar display name, and the first calendar with that
		// name is the target.
		if(location != null){
			Cursor c = context.getContentResolver().query(
					Calendars.CONTENT_URI, 
					new String[] {Calendars._ID}, 
					Calendars.CALENDAR_DISPLAY_NAME + "=?", 
					new String[] {location}, 
					null);
			if(c != null && c.moveToFirst()){
				calendarId = c.getLong(0);
				c.close();
			}
		}
		// Below SDK 11 the selection is "hidden=0"; otherwise it is null and every calendar
		// qualifies. Sorting by _ID ascending picks the lowest id.
		if(calendarId == null){
			//No matching calendar was found.  Use first visible calendar.
			Cursor c = context.getContentResolver().query(
					Calendars.CONTENT_URI, 
					new String[] {Calendars._ID}, 
					visibleCalendarSelection(), 
					null, 
					Calendars._ID + " ASC");

			if(c != null && c.moveToFirst()){
				calendarId = c.getLong(0);
				c.close();
			}	
		}
		// The calendar id goes into each event's sequence number, which buildEventValues writes as
		// CALENDAR_ID and queryMatchingEvents filters on. The loop stops at the first failed
		// event, and events saved before it remain.
		if(calendarId != null){
			for(Participant e: cal.getParticipants()){
				e.setSequenceNumber(calendarId);
				if(!saveEvent(e)){
					return false;
				}
			}
			return true;
		}else{
			return false;
		}

	}


	/**
	 * Reads the events of one calendar the same way loadCalendar does, using calendarIdSelection
	 * for the filter.
	 */
	private List loadEvents(int calendar_id_){
		lastEventId = -1;
		Cursor c;
		List participants = new Vector();
		ContentResolver resolver = context.getContentResolver();
		c = resolver.query(
				Events.CONTENT_URI, 
				new String[] {Events._ID, 
						Events.TITLE, 
						Events.DESCRIPTION,
						Events.DTSTART,
						Events.DTEND,
						Events.RRULE,
						Events.HAS_ALARM,
						Events.EVENT_LOCATION,
						Events.ALL_DAY,
						Events.EVENT_TIMEZONE,
						Events.DURATION
				}, 
				calendarIdSelection(),
				new String[] {String.valueOf(calendar_id_)},
				null);
		if(c != null && c.moveToFirst()){
			boolean more = true;
			while(more) {
				Participant e = readEvent(c);
				if(e != null){
					participants.add(e);
				}
				more = c.moveToNext();
			}
		}
		c.close();
		return participants;
	}
	
	/**
	 * Maps one event row onto a Participant, or returns null when the row's id is not above
	 * lastEventId. For example, ids 5, 7, 7 yield two events.
	 */
	private Participant readEvent(Cursor c) {
		Participant e = null;
		long id_ = c.getLong(COL_ID);
		if(lastEventId < id_){
			e = new Participant();
			lastEventId = id_;
			// Title goes to phone, description to fax, recurrence rule to address and location to
			// url; saveEvent and queryMatchingEvents read these fields back with the same meaning.
			e.setPhone(c.getString(COL_TITLE)); 
			e.setFax(c.getString(COL_DESCRIPTION));
			e.setAddress(c.getString(COL_RRULE));
			e.setUrl(c.getString(COL_EVENT_LOCATION));
			e.setEntityId(Long.valueOf(id_));
			// DTSTART and DTEND are epoch milliseconds and are kept as strings formatted with
			// dateFormat.
			Date start = new Date(c.getLong(COL_DTSTART));
			Date end = new Date(c.getLong(COL_DTEND));
			e.setName(dateFormat.format(start));
			e.setRole(dateFormat.format(end));
			e.setZip(c.getString(COL_DURATION));
			e.setRegion(c.getString(COL_EVENT_TIMEZONE));
			e.setRequired(c.getInt(COL_ALL_DAY) == 1);
			if(c.getInt(COL_HAS_ALARM) == 1){
				loadReminders(e);
			}
		}
		return e;
	}

	/**
	 * Packs the event's reminders into its city field as ":JPULSE:" + alarm time + ";" + method +
	 * ";" per reminder. With two reminders the result looks like
	 * ":JPULSE:<t1>;<m1>;:JPULSE:<t2>;<m2>;". City is left unset when the event has no reminder
	 * rows.
	 */
	private void loadReminders(Participant e) {
		StringBuffer buffer = null;
		Cursor alarms = context.getContentResolver().query(
				Reminders.CONTENT_URI,
				new String[] {Reminders.MINUTES,
						Reminders.METHOD},
						Reminders.EVENT_ID + "=" + e.getEntityId(),
						null,
						null);
		boolean alarm = alarms.moveToFirst();
		if(alarm)
			buffer = new StringBuffer();
		while(alarm){
			try{
				long minutes = alarms.getLong(0);
				Date name = dateFormat.parse(e.getName());
				// Turns the minutes before the start into an absolute time. For example, 15
				// minutes is 900000 ms, so a 10:00 start gives a 09:45 alarm.
				long adjusted = name.getTime() - (minutes * 60 * 1000);
				buffer.append(":JPULSE:" + dateFormat.format(new Date(adjusted)) + ";" + alarms.getString(1) +";");
				alarm = alarms.moveToNext();
			}catch(ParseException pe){
				FileLogger.logErrorWithThrowable("Failed to set the alarm field on the event", pe);
			}
		}
		alarms.close();
		if(buffer!=null)
			e.setCity(new String(buffer));
	}

	/**
	 * Two flags decide what happens. If nothing matches, the event is inserted. If a match has an
	 * equal recurrence rule, the event row is left untouched and reminders attach to that row's
	 * id. Otherwise the row is updated in place, unless a non-empty rule of a different length was
	 * seen, in which case a new row is inserted.
	 */
	private boolean saveEvent(Participant event_) {
		boolean updating = false;
		boolean add = true;
		long id_ = 0;
		Uri eventUri = null;
		boolean result = false;
		if(event_ != null){
			Cursor c = queryMatchingEvents(event_);
			if(c != null && c.moveToFirst()){
				add = true;
				updating = true;
				boolean more = true;
				while(more){
					id_ = c.getLong(COL_ID);
					// With queryMatchingEvents' three-column projection (_ID, TITLE, RRULE), index
					// 2 is the RRULE column, so this value is the stored recurrence rule.
					String description = c.getString(COL_DESCRIPTION);

					if(equalsNullable(event_.getAddress(), description)){
						updating = true;
						add = false;					
						break;
					}

					// Non-empty rules of different lengths mark the scanned row as a different
					// event, so that case falls through to an insert.
					if(!TextUtils.isEmpty(event_.getAddress()) && !TextUtils.isEmpty(description) && (description.length() != event_.getAddress().length())){
						updating = false;
					}

					more = c.moveToNext();
				}
			}
			c.close();

			try{
				ContentValues vals = null;
				ContentResolver resolver = context.getContentResolver();
				if(add){
					vals = buildEventValues(event_);
					//If an exception happened during building the contentvalues, return immediately.
					if(vals == null)
						return false;
				}
				if(!updating){
					// The returned Uri ends with the new row's id, which addReminder uses when not
					// updating.
					eventUri = resolver.insert(Events.CONTENT_URI, vals);
					updating = false;
				}else{
					if(add){
						eventUri = ContentUris.withAppendedId(Events.CONTENT_URI, id_);
						// id_ is the id of the last row scanned in the loop above.
						resolver.update(eventUri, vals, null, null);
					}
				}
				if(event_.getCity() != null){
					if(event_.getCity().contains(":JPULSE:")){
						// The packed string starts with the marker, so the split yields a leading
						// empty element that addReminder skips. For example,
						// ":JPULSE:A;1;:JPULSE:B;1;" splits into "", "A;1;" and "B;1;".
						String[] alarms = event_.getCity().split(":JPULSE:");
						for(int index = 0; index < alarms.length; index ++)
							addReminder(alarms[index], event_, eventUri, id_, updating);
					}
					else
						addReminder(event_.getCity(), event_, eventUri, id_, updating);
				}
				// addReminder catches and logs its own errors, so a failed reminder does not
				// change this result.
				result = true;
			}catch(Exception e){
				FileLogger.logErrorWithThrowable("Failed to add the calendar event", e);
			}
		}
		return result;
	}

	/**
	 * Inserts a reminder only when no existing row has the same event id, method and minutes, so
	 * restoring the same event twice does not duplicate its reminders. The event id is eventId
	 * when updating, otherwise the last path segment of the inserted event's Uri.
	 */
	private void addReminder(String reminder_, Participant event_, Uri eventUri, long eventId, boolean updating){
		if(!TextUtils.isEmpty(reminder_)){
			ContentValues reminderVals = new ContentValues();
			ContentResolver reminderResolver = context.getContentResolver();
			StringBuffer remindersBuffer = new StringBuffer(Reminders.EVENT_ID + "=? and " + Reminders.METHOD + "=?");
			List remindersValues = new Vector();
			if(updating){
				reminderVals.put(Reminders.EVENT_ID, eventId);
				remindersValues.add(String.valueOf(eventId));
			}else{
				if(eventUri != null){
					reminderVals.put(Reminders.EVENT_ID, eventUri.getLastPathSegment());
					remindersValues.add(String.valueOf(eventUri.getLastPathSegment()));
				}
			}
			// "A;1;" splits into ["A", "1"] because String.split drops trailing empty strings.
			// Index 0 is the alarm time and index 1 is the method; METHOD_DEFAULT is used when no
			// method is given.
			String[] alarmDetails = reminder_.split(";");
			if(alarmDetails.length >= 2){
				reminderVals.put(Reminders.METHOD, alarmDetails[1]);
				remindersValues.add(alarmDetails[1]);
			}
			else{
				reminderVals.put(Reminders.METHOD, Reminders.METHOD_DEFAULT);
				remindersValues.add(String.valueOf(Reminders.METHOD_DEFAULT));
			}
			if(alarmDetails.length > 0){
				// Converts the absolute alarm time back to minutes before the start, e.g. 09:45
				// against 10:00 gives "15".
				String alarmTime = minutesBefore(alarmDetails[0], event_.getName());
				reminderVals.put(Reminders.MINUTES, alarmTime);
				remindersBuffer.append("and " + Reminders.MINUTES + "=?");
				remindersValues.add(alarmTime);
			}
			try{
				Cursor alarmCurs = context.getContentResolver().query (
						Reminders.CONTENT_URI,
						new String[] {Reminders._ID},
						new String(remindersBuffer),
						(String[]) remindersValues.toArray(new String[remindersValues.size()]), 
						null);
				if(alarmCurs == null || !alarmCurs.moveToFirst())
					reminderResolver.insert(Reminders.CONTENT_URI, reminderVals);
				alarmCurs.close();
			}catch(Exception pe){
				FileLogger.logError2("Error while parsing the reminders" + pe);
			}
		}
	}

	/**
	 * Builds a selection from the fields that are present. The start is compared in epoch
	 * milliseconds, and DURATION is used only for recurring events with a non-empty duration.
	 * DTEND is compared only for events that are neither all-day nor recurring, and it is 0 when
	 * the end is missing or unparseable.
	 */
	private Cursor queryMatchingEvents(Participant event_){
		StringBuffer eventBuf = new StringBuffer(Events.CALENDAR_ID + "=?");
		List selection = new Vector();
		selection.add(String.valueOf(event_.getSequenceNumber()));
		long endDate = 0;
		int isRequired = 0;
		if(event_.getPhone() != null){
			eventBuf.append(" and " + Events.TITLE + "=?");
			selection.add(event_.getPhone());
		}
		if(event_.getFax() != null){
			eventBuf.append(" and " + Events.DESCRIPTION + "=?");
			selection.add(event_.getFax());
		}
		if(event_.getName() != null){
			try{
				// If the start does not parse, no DTSTART condition is added and the match becomes
				// looser.
				Date dtstart = dateFormat.parse(event_.getName());
				eventBuf.append(" and " + Events.DTSTART + "=?");
				selection.add(String.valueOf(dtstart.getTime()));
			}catch(Exception e){
				FileLogger.logDebug("Restore events: dtstart date converion exception." +e) ;
			}
		}
		if(event_.getRole() != null){
			try{
				Date dtend = dateFormat.parse(event_.getRole());
				endDate = dtend.getTime();
			}catch(Exception e){
				FileLogger.logDebug("Restore events: dtend date converion exception." +e) ;
			}
		}
		if(event_.isRequired()){
			eventBuf.append(" and " + Events.ALL_DAY + "=?");
			selection.add("1");
			isRequired = 1;
		}
		boolean recurring = false;
		if(event_.getAddress() != null){
			if(!TextUtils.isEmpty(event_.getZip())){
				eventBuf.append(" and " + Events.DURATION + "=?");
				selection.add(event_.getZip());
			}
			recurring = true;
		}
		if(event_.getUrl() != null){
			eventBuf.append(" and " + Events.EVENT_LOCATION + "=?");
			selection.add(event_.getUrl());
		}
		if(!TextUtils.isEmpty(event_.getCity())){
			// A non-empty reminder string requires the stored event to have HAS_ALARM set.
			eventBuf.append(" and " + Events.HAS_ALARM + "=?");
			selection.add("1");
		}
		if(isRequired == 0 && recurring == false){
			eventBuf.append(" and " + Events.DTEND + "=?");
			selection.add(String.valueOf(endDate));
		}
		return context.getContentResolver().query(
				Events.CONTENT_URI,
				new String[] {Events._ID,
						Events.TITLE, 
						Events.RRULE},
						new String(eventBuf),
						(String[]) selection.toArray(new String[selection.size()]),
						null);
	}

	/**
	 * Returns null when no calendar row has this id. Otherwise the Schedule's timestamp holds the
	 * calendar id and its location holds the display name, which restoreSchedule later matches on.
	 */
	private Schedule loadCalendar(int calendarId){
		Cursor c = context.getContentResolver().query(
				Calendars.CONTENT_URI, 
				new String[] {Calendars._ID, Calendars.CALENDAR_DISPLAY_NAME}, 
				Calendars._ID + "=?", 
				new String[] {String.valueOf(calendarId)}, 
				Calendars._ID + " ASC");
		Schedule cal = null;
		if(c != null){
			if(c.moveToFirst()){
				cal = new Schedule();
				cal.setTimestamp(Long.valueOf(c.getLong(0)));
				cal.setLocation(c.getString(1));
				lastEventId = -1;
				List participants = new Vector();
				Cursor events = context.getContentResolver().query(
						Events.CONTENT_URI, 
						new String[] {Events._ID,
								Events.TITLE, 
								Events.DESCRIPTION,
								Events.DTSTART,
								Events.DTEND,
								Events.RRULE,
								Events.HAS_ALARM,
								Events.EVENT_LOCATION,
								Events.ALL_DAY,
								Events.EVENT_TIMEZONE,
								Events.DURATION}, 
								(Build.VERSION.SDK_INT < 8 ? "Calendars._id" : Events.CALENDAR_ID) + "=?", 
								new String[] {String.valueOf(calendarId)}, 
								null);
				if(events != null && events.moveToFirst()){
					boolean more = true;
					while(more) {
						Participant e = readEvent(events);
						if(e != null){
							participants.add(e);
						}
						more = events.moveToNext();
					}
				}
				events.close();
				cal.addParticipants(participants);
			}
			c.close();
		}

		return cal;
	}

	/**
	 * Returns whole minutes, truncated, between alarm and start. It returns "0" when the alarm
	 * falls after the start or when either time fails to parse; for example, 90 seconds gives "1".
	 */
	private static String minutesBefore(String remindTime_, String eventTime_) {
		String minDif = "0";
		long adjusted = 0;
		try{
			Date eventTime = dateFormat.parse(eventTime_);
			Date reminderTime = dateFormat.parse(remindTime_);
			adjusted = eventTime.getTime() - reminderTime.getTime();
			if(adjusted >= 0)
				minDif = String.valueOf((adjusted / ( 60 * 1000)));
		}catch(Exception e){
			FileLogger.logErrorWithThrowable("Failed to format the event alarm", e);
		}
		return minDif;	
	}

	private static String calendarIdSelection() {
		return (Build.VERSION.SDK_INT < 8 ? "Calendars._id" : "calendar_id") + "=?";
	}


	/**
	 * Two nulls count as equal, and the comparison ignores case.
	 */
	private static boolean equalsNullable(String s1, String s2){
		if(s1 == null && s2 == null){
			return true;
		}else if(s1 == null || s2 == null){
			return false;
		}else{
			return s1.equalsIgnoreCase(s2);
		}
	}

	/**
	 * Deletes every event first, then every calendar, matching all rows by "_id > -1". Any
	 * exception is logged and gives false.
	 */
	@Override
	public final boolean deleteAll(){
		try{
			context.getContentResolver().delete(Events.CONTENT_URI, "_id > -1", null);
			context.getContentResolver().delete(Calendars.CONTENT_URI, "_id > -1", null);
			return true;
		}catch(Exception e){
			FileLogger.logErrorWithThrowable("Delete Failed", e);
		}
		return false;
	}

	private static String visibleCalendarSelection(){
		return Build.VERSION.SDK_INT < 11 ? "hidden=0" : null;
	}


	/**
	 * Before parsing, strips every ':' from the start and end strings, or every '.' if there is no
	 * ':', and stores the stripped text back into the Participant. Recurring events get RRULE and
	 * an optional DURATION instead of DTEND. Any exception, including a null start or end, is
	 * logged and gives null, which saveEvent treats as failure.
	 */
	private static ContentValues buildEventValues(Participant event_) {
		ContentValues vals = new ContentValues();
		try{

			vals.put(Events.CALENDAR_ID, event_.getSequenceNumber());
			if(!TextUtils.isEmpty(event_.getPhone()))
				vals.put(Events.TITLE, event_.getPhone());
			if(!TextUtils.isEmpty(event_.getFax()))	
				vals.put(Events.DESCRIPTION, event_.getFax());
			if(!TextUtils.isEmpty(event_.getUrl()))	
				vals.put(Events.EVENT_LOCATION, event_.getUrl());	
			if(!TextUtils.isEmpty(event_.getCity()))
				vals.put(Events.HAS_ALARM, 1);
			//Remove ':' or '.' separators before parsing the dates.
			if(event_.getName().contains(":"))
				event_.setName(event_.getName().replaceAll(":", ""));
			else if(event_.getName().contains("."))
				event_.setName(event_.getName().replaceAll("[.]", ""));
			Date dtstart = dateFormat.parse(event_.getName());

			vals.put(Events.DTSTART, dtstart.getTime());
			if(event_.getRole().contains(":"))
				event_.setRole(event_.getRole().replaceAll(":", ""));
			else if(event_.getRole().contains("."))
				event_.setRole(event_.getRole().replaceAll("[.]", ""));
			Date dtend = dateFormat.parse(event_.getRole());
			long endDate = dtend.getTime();
			if(!TextUtils.isEmpty(event_.getRegion())){
				vals.put(Events.EVENT_TIMEZONE, event_.getRegion());
			}
			if(event_.isRequired()){
				vals.put(Events.ALL_DAY, 1);
			}
			if(!TextUtils.isEmpty(event_.getAddress())){

				vals.put(Events.RRULE, event_.getAddress());
				if(!TextUtils.isEmpty(event_.getZip()))
					vals.put(Events.DURATION, event_.getZip());
			}else{
				// A fixed DTEND is written only for events without a recurrence rule.
				vals.put(Events.DTEND, endDate);
			}
			return vals;
		}catch(Exception e){
			FileLogger.logErrorWithThrowable("Failed to get the calendar event details", e);
			return null;
		}
	}

	private Integer[] getCalendarIds() {
		Cursor c = context.getContentResolver().query(
				Calendars.CONTENT_URI, 
				new String[] {Calendars._ID}, 
				visibleCalendarSelection(), 
				null, 
				null);

		List calendarIds = new Vector();
		if(c != null) {
			// The cursor starts before the first row, so moveToNext visits every row, including
			// the first.
			while(c.moveToNext()){
				calendarIds.add(Integer.valueOf(c.getInt(0)));
			}
			c.close();
		}
		return (Integer[]) calendarIds.toArray(new Integer[0]);
	}
	
}
