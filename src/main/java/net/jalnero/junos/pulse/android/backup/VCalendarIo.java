package net.jalnero.junos.pulse.android.backup;

import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.backup.model.Participant;
import net.jalnero.junos.pulse.android.backup.model.Schedule;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.QuotedPrintable;
import net.jalnero.junos.pulse.android.util.StringUtils;

/**
 * Contains methods for writing and parsing VCalendar.
 * The expected format is "BEGIN:VCALENDAR\r\n<properties>\r\nEND:VCALENDAR".
 */
public final class VCalendarIo {

    /**
     * The key part stops at the first colon, so a value may itself contain colons.
     */
    private final static Pattern PROPERTY_PATTERN = Pattern.compile("([^:]+):(.*)");
    /**
     * Group 1 is a parameter or property name and group 3 its optional value; the first find
     * yields the property name, later finds yield parameters.
     */
    private final static Pattern PARAM_PATTERN = Pattern.compile("([^;=]+)(=([^;]+))?");
    private final static String LINE_BREAK = "\r\n";
    /**
     * Write out the calendar end.
     * @param writer The output stream to write to.
     * @throws IOException
     */
    public static void writeCalendarEnd(Appendable writer) throws IOException {
        writer.append("END:VCALENDAR").append(LINE_BREAK);
    }

    /**
     * Writes the input String as an ALARM string.
     * @param writer The output stream to write to.
     * @param alarm The alarm string.
     * @throws IOException
     */
    private static void writeAlarm(Appendable writer, String alarm) throws IOException {

        // An empty or null alarm writes nothing, so no empty DALARM line appears.
        if(alarm == null || alarm.length() <= 0) return;

        writer.append("DALARM:").append(alarm).append(LINE_BREAK);
    }

    /**
     * Writes the input string with the input name.
     * @param writer The output stream to write to.
     * @param name The name of the property.
     * @param value The value of the property.
     * @throws IOException
     */
    private static void writeProperty(Appendable writer, String name, String value) throws IOException {
        // Null or empty values are skipped entirely; the reader then leaves the matching field
        // unchanged.
        if(value == null || value.length() <= 0) return;

        writer.append(name);

        // Non-ASCII values get a CHARSET=UTF-8 parameter; the reader ignores parameters and keys
        // only on the property name.
        if(!StringUtils.isAscii(value)){
            writer.append(";CHARSET=UTF-8");
        }

        writer.append(":").append(value).append(LINE_BREAK);
    }

    /**
     * Writes out the calendar info.
     * @param s The schedule containing the calendar object.
     * @param writer The output stream to write to.
     * @throws IOException
     */
    public static void writeCalendar(Schedule s, Appendable writer) throws IOException {

        writer.append("BEGIN:VCALENDAR").append(LINE_BREAK);
        writer.append("VERSION:1.0").append(LINE_BREAK);
        // Only the header and calendar name are written; the caller writes events and then the end
        // marker.
        writeProperty(writer, "X-CALNAME", s.getLocation());
    }


    /**
     * Writes out the event.
     * @param event The participant to write an event.
     * @param writer The output stream to write to.
     * @throws IOException
     */
    public static void writeEvent(Participant event, Appendable writer) throws IOException {

        // Participant fields are stored under calendar property names; parseEvent must read each
        // one back from the same name.
        writer.append("BEGIN:VEVENT").append(LINE_BREAK);
        // The entity id is always written, since String.valueOf never yields an empty string.
        writeProperty(writer, "EID", String.valueOf(event.getEntityId()));
        // Summary, description and location are quoted-printable encoded here and decoded by
        // parseEvent; the other fields are written raw.
        writeProperty(writer, "SUMMARY", QuotedPrintable.encode(event.getPhone()));
        // Saving fax into description
        writeProperty(writer, "DESCRIPTION", QuotedPrintable.encode(event.getFax()));
        // Saving name in the DTSTART field
        writeProperty(writer, "DTSTART", event.getName());
        // Saving role in the DTEND field
        writeProperty(writer, "DTEND", event.getRole());

        writeProperty(writer, "LOCATION", QuotedPrintable.encode(event.getUrl()));
        // Saving region into TIMEZONE
        writeProperty(writer, "TIMEZONE", event.getRegion());
        // Saving zip into DURATION
        writeProperty(writer, "DURATION", event.getZip());
        // Saving isAllDay into ALLDAY
        writeProperty(writer, "ALLDAY", String.valueOf(event.isRequired()));
        // An empty address writes no RRULE, so parseEvent skips the recurrence conversion.
        if (!TextUtils.isEmpty(event.getAddress())) {
            writeProperty(writer, "RRULE", event.getAddress());
        }
        // The alarm is last
        writeAlarm(writer, event.getCity());

        // Event properties sit between BEGIN:VEVENT and END:VEVENT; parseEvent ignores these
        // markers because it has no handler for them.
        writer.append("END:VEVENT").append(LINE_BREAK);
    }

    /**
     * Parses all the event strings.
     * @param event The schedule event to write to.
     * @param input The raw string containing the event information.
     */
    public static void parseEvent(Participant event, String input) {
        // Lines are split only on CRLF; a bare LF stays inside the line and becomes part of the
        // value.
        String[] lines = input.split(LINE_BREAK);

        for (String line : lines) {
            Matcher propertyMatcher = PROPERTY_PATTERN.matcher(line);
            // Lines without a colon are ignored; folded continuation lines are not joined here.
            if (propertyMatcher.matches()) {
                String paramString = propertyMatcher.group(1);
                String value = propertyMatcher.group(2);
                Matcher paramMatcher = PARAM_PATTERN.matcher(paramString);
                // Only the property name is used; any parameters after it are dropped.
                if (!paramMatcher.find()) continue;

                // Names are upper-cased, so "summary:x" and "SUMMARY:x" behave alike.
                String name = paramMatcher.group(1).toUpperCase();
                if (name.equals("SUMMARY")) {
                    event.setPhone(QuotedPrintable.decode(value));
                } else if (name.equals("DTSTART")) {
                    // Parsing name from DTSTART
                    event.setName(value);
                } else if (name.equals("DTEND")) {
                    // Parsing role from DTEND
                    event.setRole(value);
                } else if (name.equals("LOCATION")) {
                    event.setUrl(QuotedPrintable.decode(value));
                } else if (name.equals("RRULE")) {
                    event.setAddress(value);
                } else if (name.equals("DALARM")) {
                    event.setCity(value);
                } else if (name.equals("DESCRIPTION")) {
                    // Parsing fax from DESCRIPTION
                    event.setFax(QuotedPrintable.decode(value));
                } else if (name.equals("X-IRMC-LUID") || name.equals("UID")) {
                    // UID and X-IRMC-LUID both set the email field, and the later line wins;
                    // writeEvent never writes either.
                    event.setEmail(value);
                } else if (name.equals("EID")) {
                    try {
                        // A non-numeric EID is logged and skipped, leaving the earlier entity id
                        // unchanged.
                        event.setEntityId(Long.valueOf(value));
                    } catch (NumberFormatException e) {
                        FileLogger.logError2("Number format exception in Calendar parsing: " + value);
                    }
                } else if (name.equals("TIMEZONE")) {
                    // Parsing region from TIMEZONE
                    event.setRegion(value);
                } else if (name.equals("DURATION")) {
                    // Parsing zip from DURATION
                    event.setZip(value);
                } else if (name.equals("ALLDAY")) {
                    // Parsing isAllDay from ALLDAY
                    event.setRequired(Boolean.valueOf(value));
                }
            }
        }

        // Without a stored timezone the recurrence rule is converted, provided the start date parses
        if (TextUtils.isEmpty(event.getRegion()) && !TextUtils.isEmpty(event.getAddress())) {
            try {
                // The parse only checks that the start value looks like a UTC timestamp such as
                // "20240101T090000Z"; the parsed date is discarded. On failure the RRULE stays
                // unconverted.
                new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").parse(event.getName());
                event.setAddress(RecurrenceParser.toRRule(event.getAddress()));
            } catch (Exception exception) {
                FileLogger.logDebug("Failed to parse the start date");
            }
        }
    }

    /**
     * Parses the event string.
     * @param event The schedule event to write to.
     * @param name Name of field.
     * @param value Value of field.
     */
    private static void setEventField(Participant event, String name, String value) {
        // Same mapping as the loop in parseEvent; both must be kept in step.
        if (name.equals("SUMMARY")) {
            event.setPhone(QuotedPrintable.decode(value));
        } else if (name.equals("DTSTART")) {
            event.setName(value);
        } else if (name.equals("DTEND")) {
        	event.setRole(value);
        } else if (name.equals("LOCATION")) {
      	   event.setUrl(QuotedPrintable.decode(value));
        } else if (name.equals("RRULE")) {
              event.setAddress(value);
        } else if (name.equals("DALARM")) {
              event.setCity(value);
        } else if (name.equals("DESCRIPTION")) {
            event.setFax(QuotedPrintable.decode(value));
        } else if (name.equals("X-IRMC-LUID") || name.equals("UID")) {
            event.setEmail(value);
        } else if (name.equals("EID")) {
            try {
                event.setEntityId(Long.valueOf(value));
            } catch (NumberFormatException e) {
                FileLogger.logError2("Number format exception in Calendar parsing: " + value);
            }
        } else if (name.equals("TIMEZONE")) {
        	event.setRegion(value);
        } else if (name.equals("DURATION")) {
        	event.setZip(value);
        } else if (name.equals("ALLDAY")) {
        	event.setRequired(Boolean.valueOf(value));
        }
    }
}
