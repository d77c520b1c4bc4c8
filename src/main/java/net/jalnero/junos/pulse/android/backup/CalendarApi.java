package net.jalnero.junos.pulse.android.backup;

import android.content.Context;
import android.os.Build;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import net.jalnero.junos.pulse.android.backup.model.Schedule;

/**
 * The device calendars as a backup source and restore target: the calendar provider's content
 * URIs before API 14, CalendarContract from 14 on.
 */
public abstract class CalendarApi {
    private static CalendarApi instance = null;
    protected Context context;
    /** Event start and end times as written in DTSTART and DTEND, such as 20240101T090000Z. */
    protected static final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");

    static {
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static synchronized CalendarApi getInstance(Context context) {
        if (instance == null) {
            instance = Build.VERSION.SDK_INT < 14 ? new CalendarAPISdk3() : new CalendarAPISdk14();
            instance.context = context.getApplicationContext();
        }
        return instance;
    }

    /** The calendars that hold events, each with its events as participants. */
    public abstract List<Schedule> getSchedules();

    public abstract boolean restoreSchedule(Schedule schedule);

    public abstract boolean deleteAll();
}
