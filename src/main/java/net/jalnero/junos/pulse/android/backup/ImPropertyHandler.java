package net.jalnero.junos.pulse.android.backup;

import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.InstantMessage;

/**
 * Reads an X-IM-NICK property, as writeInstantMessage writes it: PREF, LABEL=, HOME or WORK and
 * PROTO= parameters, the address as the value.
 */
final class ImPropertyHandler implements PropertyHandler {
	final VCardFormat sdk;

	ImPropertyHandler(VCardFormat sdk) {
		this.sdk = sdk;
	}

	@Override
	public final void handleProperty(CalendarEvent contact, String name, Vector parameters, String property, boolean folded) {
		int type = 3; // other
		boolean isPrimary = false;
		String label = null;
		String protocol = null;
		for (Object param : parameters) {
			String parameter = (String) param;
			if (parameter.equalsIgnoreCase("PREF")) {
				isPrimary = true;
			} else if (parameter.equalsIgnoreCase("HOME")) {
				type = 1;
			} else if (parameter.equalsIgnoreCase("WORK")) {
				type = 2;
			} else if (parameter.toUpperCase().startsWith("LABEL=")) {
				label = parameter.substring(6);
			} else if (parameter.toUpperCase().startsWith(VCardFormat.PROTO_PROPERTY + "=")) {
				protocol = parameter.substring(VCardFormat.PROTO_PROPERTY.length() + 1);
			}
		}
		contact.addContact(new InstantMessage(type, isPrimary, sdk.unescapeEntities(property), protocol, label));
	}
}
