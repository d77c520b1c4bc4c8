package net.jalnero.junos.pulse.android.backup;

import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.Reminder;

/**
 * This class handles the email fields of a vCard.
 */
final class EmailHandler implements PropertyHandler {
	final VCardFormat sdk;
	
	EmailHandler(VCardFormat sdk) {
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
		boolean isPrimary = false;
		int type = 3; // OTHER
		// The last of WORK or HOME wins; other parameters such as INTERNET are ignored.
		for (Object param : parameters) {
			String parameter = (String) param;
			if (parameter.equalsIgnoreCase("PREF")) {
				isPrimary = true;
			} else if (parameter.equalsIgnoreCase("WORK")) {
				type = 2; // work
			} else if (parameter.equalsIgnoreCase("HOME")) {
				type = 1; // home
			}
		}

		contact.addReminder(new Reminder(type, isPrimary, property, null));
	}
}
