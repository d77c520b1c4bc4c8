package net.jalnero.junos.pulse.android.backup;

import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.PersonName;

/**
 * This class handles the address fields of a vCard.
 */
final class AddressHandler implements PropertyHandler {
	final VCardFormat sdk;
	
	AddressHandler(VCardFormat sdk) {
		this.sdk = sdk;
	}
	
	/**
	 * This method is used to add the property in the right field of the contact.
	 *
	 * @param contact    The complete contact where the property has to be added.
	 * @param name       Name field.
	 * @param parameters The parameter field.
	 * @param property   The proprty itself that has to be added.
	 * @param folded     Some fields are folded, some are not.
	 */
    @Override
	public final void handleProperty(CalendarEvent contact, String name, Vector parameters, String property, boolean folded) {
		// extract type info from the parameters.
		int type = 3; // Other
		boolean isPrimary = false;
		for (Object param : parameters) {
			String parameter = (String) param;
			if (parameter.equalsIgnoreCase("WORK")) {
				type = 2; // Work
			} else if (parameter.equalsIgnoreCase("HOME")) {
				type = 1; // Home
			} else {
				isPrimary = isPrimary || parameter.equalsIgnoreCase("PREF");
			}
		}

		String[] tokens = property.split(";");
		// Structured addresses drop the first two components and join the rest with ", ". Example:
		// ";;1 Main St;Town;ST;12345;US" becomes "1 Main St, Town, ST, 12345, US".
		if (tokens.length > 2) {
			StringBuffer address = new StringBuffer(property.length());
			address.append(tokens[2]);
			int len = Math.min(7, tokens.length);
			for (int i = 3; i < len; i++) {
				address.append(", ").append(tokens[i]);
			}
			property = address.toString();
		}
		contact.addName(new PersonName(type, isPrimary, property, null));
	}
}
