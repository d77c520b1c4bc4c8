package net.jalnero.junos.pulse.android.backup;

import android.os.Build;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.backup.model.Attachment;
import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.InstantMessage;
import net.jalnero.junos.pulse.android.backup.model.PersonName;
import net.jalnero.junos.pulse.android.backup.model.Phone;
import net.jalnero.junos.pulse.android.backup.model.Reminder;
import net.jalnero.junos.pulse.android.backup.model.Tag;
import net.jalnero.junos.pulse.android.util.StringUtils;

/**
 * Contains methods for writing and parsing VCards. The expected format is
 * "BEGIN:VCARD\r\n<properties>\r\nEND:VCARD". The multi-line folding
 * specification is supported as defined by the vCard 2.1 specification.
 */
public abstract class VCardFormat {
	private static VCardFormat instance = null;
	protected static final String CRLF = "\r\n";
	protected static final String FOLDED_LINE_BREAK = CRLF + '\t';
	private static final String LINE_END = CRLF;
	private static final String LF = "\n";
	protected static final String PROTO_PROPERTY = "PROTO";
	protected static final String IM_NICK_PROPERTY = "X-IM-NICK";
	protected static final String LABEL_PROPERTY = "LABEL";

	/**
	 * Same split as in VCalendarIo: the name and parameters come before the first colon, the value
	 * after it.
	 */
	protected final static Pattern PROPERTY_PATTERN = Pattern.compile("([^:]+):(.*)");
	protected static final Pattern PARAM_PATTERN = Pattern.compile("([^;=]+)(=([^;]+))?");
	/**
	 * Only these country-code layouts get dashes; any other number is returned unchanged.
	 */
	protected static final Pattern[] PHONE_PATTERNS = {
			Pattern.compile("[+](1)(\\d\\d\\d)(\\d\\d\\d)(\\d\\d\\d\\d.*)"),
			Pattern.compile("[+](972)(2|3|4|8|9|50|52|54|57|59|77)(\\d\\d\\d)(\\d\\d\\d\\d.*)")
	};
	protected static final Hashtable HANDLERS = new Hashtable();

	protected static String normalizePhone(String phone) {
		for (int i = 0; i < PHONE_PATTERNS.length; i++) {
			Matcher matcher = PHONE_PATTERNS[i].matcher(phone);
			if (matcher.matches()) {
				// Example: "+12125551234" becomes "+1-212-555-1234". Group 4 keeps any trailing
				// characters.
				phone = '+' + matcher.group(1) + '-' + matcher.group(2) + '-' + matcher.group(3) + '-' + matcher.group(4);
				break;
			}
		}
		return phone;
	}

    public static String replaceNewlines(String str, final String newLine) {
        // CRLF is replaced before LF so that one CRLF turns into a single newLine, not two.
        return (str == null) ? null : str.replace("\r\n", newLine).replace("\n", newLine);
    }

	public static VCardFormat getInstance() {
        if (instance == null) {
            String className = null;

            // The implementation is picked by API level, loaded by reflection, and cached on first
            // use. The lazy init is not synchronized.
            if (Build.VERSION.SDK_INT < 5) {
                className = "net.jalnero.junos.pulse.android.backup.VCardAPISdk3";
            } else {
                className = "net.jalnero.junos.pulse.android.backup.VCardAPISdk5";
            }

            try {
                instance = Class.forName(className).
                                   asSubclass(VCardFormat.class).
                                   newInstance();
            } catch (Exception e) {
                // Should not happen
                throw new IllegalStateException(e);
            }
        }

        return instance;
	}

	/**
	 * Writes out the note of the contact.
	 *
	 * @param writer The output stream to write to.
	 * @param name   The note text.
	 * @throws IOException
	 */
	private static void writeNote(Appendable writer, String name) throws IOException {
		if (name == null || name.length() <= 0) return;

		writer.append("NOTE");
		if (!StringUtils.isAscii(name)) {
			writer.append(";CHARSET=UTF-8");
		}

		// encode as quoted-printable
		if (name.contains("\n") || name.contains(CRLF)) {
			writer.append(";ENCODING=QUOTED-PRINTABLE");
			// CRLF must be replaced before bare LF so that no stray CR is left behind. trim() also
			// strips leading and trailing whitespace from the note.
			name = name.replace(CRLF, "=0D=0A=").trim();
			name = name.replace(LF, "=0D=0A=").trim();
		}

		writer.append(":").append(name).append(LINE_END);
	}

	/**
	 * Writes the input string with the input name.
	 *
	 * @param writer The output stream to write to.
	 * @param name   The name of the property.
	 * @param value  The value of the property.
	 * @throws IOException
	 */
	private static void writeProperty(Appendable writer, String name, String value) throws IOException {
		if (value == null || value.length() <= 0) return;

		writer.append(name);

		if (!StringUtils.isAscii(value)) {
			writer.append(";CHARSET=UTF-8");
		}

		writer.append(":").append(value).append(LINE_END);
	}

	/**
	 * Writes out a name for the contact.
	 *
	 * @param writer The output stream to write to.
	 * @param cal    The contact containing the name.
	 * @throws IOException
	 */
	private static void writeName(Appendable writer, CalendarEvent cal) throws IOException {
        // The five components go into N in this order, each trimmed. NameFieldHandler reads them
        // back by the same positions.
        StringBuffer name = new StringBuffer();

        name
            .append(cal.getLocation() != null ? cal.getLocation().trim() : "")
            .append(";")
            .append(cal.getDescription() != null ? cal.getDescription().trim() : "")
            .append(";")
            .append(cal.getUrl() != null ? cal.getUrl().trim() : "")
            .append(";")
            .append(cal.getComment() != null ? cal.getComment().trim() : "")
            .append(";")
            .append(cal.getOrganizer() != null ? cal.getOrganizer().trim() : "")
            .append(";");

        // When all components are empty, the value is just five separators, so N is omitted.
        if (!name.toString().contentEquals(";;;;;")) {
			writeProperty(writer, "N", name.toString());
		}

		if (cal.getSummary() != null) {
			writeProperty(writer, "FN", cal.getSummary());
		}
	}

	/**
	 * Writes the organization data.
	 *
	 * @param writer The output stream to write to.
	 * @param attch  The attachment containing the organization and title.
	 * @throws IOException
	 */
	private static void writeOrg(Appendable writer, Attachment attch) throws IOException {
		if (attch.getUri() != null) {
			writer.append("ORG");
			if (!StringUtils.isAscii(attch.getUri())) {
				writer.append(";CHARSET=UTF-8");
			}
			writer.append(":").append(attch.getUri().trim()).append(LINE_END);

			// ORG and TITLE are always emitted as a pair, with an empty partner when one is null,
			// so the reader matches them to the same attachment.
			if (attch.getMimeType() == null) {
				writer.append("TITLE:").append(LINE_END);
			}
		}

		if (attch.getMimeType() != null) {
			if (attch.getUri() == null) {
				writer.append("ORG:").append(LINE_END);
			}

			writer.append("TITLE");
			if (!StringUtils.isAscii(attch.getMimeType())) {
				writer.append(";CHARSET=UTF-8");
			}
			writer.append(":").append(attch.getMimeType().trim()).append(LINE_END);
		}
	}

	/**
	 * Writes a URL entry for the tag.
	 *
	 * @param writer The output stream to write to.
	 * @param tag    The tag to write.
	 * @throws IOException
	 */
	private static void writeUrl(Appendable writer, Tag tag) throws IOException {
		// tag.getLabel() must not be null here, or trim() throws.
		writer.append("URL:").append(tag.getLabel().trim()).append(LINE_END);
	}

	/**
	 * Parses a vCard string into the contact.
	 *
	 * @param cal   The contact to write to.
	 * @param input The raw vCard string.
	 */
	public static void parseVCard(CalendarEvent cal, String input) {
		// Parameters are kept here, unlike in VCalendarIo, so handlers can read types such as HOME
		// or PREF.
		String[] lines = input.split(LINE_END);
		PropertyHandler currentHandler = null;
		String currentName = null;
		String lastValue = null;
		// Properties are dispatched by upper-cased name through HANDLERS. Names with no handler
		// are ignored, and so are their continuation lines.
		Vector currentParameters = new Vector();

		for (String line : lines) {
			Matcher propertyMatcher = PROPERTY_PATTERN.matcher(line);
			if (propertyMatcher.matches()) {
				String paramString = propertyMatcher.group(1);
				lastValue = propertyMatcher.group(2);
				Matcher paramMatcher = PARAM_PATTERN.matcher(paramString);
				if (!paramMatcher.find()) continue;

				currentName = paramMatcher.group(1).toUpperCase();
				currentParameters = new Vector();
				while (paramMatcher.find()) {
					String propName = paramMatcher.group(1);
					String propValue = paramMatcher.group(3);
					// Parameters are stored as "NAME" or "NAME=VALUE". Handlers compare them as
					// whole strings, so "TYPE=HOME" does not match "HOME".
					currentParameters.add(propName + (propValue != null ? "=" + propValue : ""));
				}

				currentHandler = (PropertyHandler) HANDLERS.get(currentName);
				if (currentHandler != null) {
					currentHandler.handleProperty(cal, currentName, currentParameters, lastValue, false /* !folded */);
				}
			} else if (currentHandler != null && currentName != null) {
				// A continuation line is appended to the last token of the
				// previous value; if that token ends with a quoted-printable
				// soft break '=' and the line starts with '=', the duplicate
				// '=' is dropped
				String[] tokens = lastValue.split(";");
				// Only the last ';'-separated token is carried into lastValue. Example: "a;b="
				// followed by "=0Ac" gives "b=0Ac".
				String lastToken = tokens[tokens.length - 1];
				if (lastToken.endsWith("=") && line.startsWith("=")) {
					lastValue = lastToken + line.substring(1);
				} else {
					lastValue = lastToken + line;
				}
				// The handler runs again with folded=true, so a folded property can be added more
				// than once.
				currentHandler.handleProperty(cal, currentName, currentParameters, lastValue, true /* folded */);
			}
		}
	}

	final static String ESCAPED_ENTITIES[] = {"&amp;", "&lt;", "&gt;", "&quot;", "&apos;"};
	final static String ENTITY_CHARS[] = {"&", "<", ">", "\"", "'"};

	/**
	 * Removes entities from the input.
	 *
	 * @param str The string with the entities we wish to remove.
	 * @return A string with the entities removed.
	 */
	protected static String unescapeEntities(String str) {
		StringBuffer buf = new StringBuffer(str);
		for (int i = 0; i < ESCAPED_ENTITIES.length; i++) {
			int place = 0;
			while (place != -1) {
				// The search restarts at 0 after each replacement. Example: "&amp;lt;" becomes
				// "&lt;" and is then turned into "<" by the later pass.
				place = buf.indexOf(ESCAPED_ENTITIES[i], 0);
				if (place == -1) continue;
				buf.replace(place, (place + ESCAPED_ENTITIES[i].length()), ENTITY_CHARS[i]);
			}
		}
		return buf.toString();
	}

    protected abstract void writeEmail(Appendable writer, Reminder email) throws IOException;
    protected abstract void writeAddress(Appendable writer, PersonName name) throws IOException;
    protected abstract void writePhone(Appendable writer, Phone phone) throws IOException;
    protected abstract void writeInstantMessage(Appendable writer, InstantMessage im) throws IOException;

	/**
	 * Writes out the complete vCard of the contact.
	 *
	 * @param cal    The contact to write.
	 * @param writer The output stream to write to.
	 * @throws IOException
	 */
	public final void writeVCard(CalendarEvent cal, Appendable writer) throws IOException {

		writer.append("BEGIN:VCARD").append(LINE_END);
		writer.append("VERSION:2.1").append(LINE_END);
		// Properties are written in a fixed order. Lists of reminders, notes and the like each
		// produce one line per element through the subclass writers.
		writeProperty(writer, "UID", cal.getSubject());
		writeName(writer, cal);

		for(Reminder e :cal.getReminders()) {
            writeEmail(writer, e);
		}
		for(Phone p :cal.getNotes()) {
			writePhone(writer, p);
		}
		for(Attachment a :cal.getAttachments()) {
			writeOrg(writer, a);
		}
		for(PersonName a :cal.getNames()) {
			writeAddress(writer, a);
		}
		for(InstantMessage a :cal.getContacts()) {
			writeInstantMessage(writer, a);
		}
		if (cal.getTimezone() != null)
			writeNote(writer, cal.getTimezone());

		writeProperty(writer, "BDAY", cal.getCategory());

		for(Tag url :cal.getTags()) {
			writeUrl(writer, url);
		}
		writer.append("END:VCARD").append(LINE_END);
	}
}
