package net.jalnero.junos.pulse.android.backup;

import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.Phone;

/**
 * This class handles the phone fields of a vCard.
 */
final class PhoneHandler implements PropertyHandler {
	final VCardFormat sdk;
	
	PhoneHandler(VCardFormat sdk) {
		this.sdk = sdk;
	}
	
	/**
	 * This method is used to add the property in the right field of the contact.
	 *
	 * @param schedulecontact    The complete contact where the property has to be added.
	 * @param name       Name field.
	 * @param parameters The parameter field.
	 * @param property   The proprty itself that has to be added.
	 * @param folded     Some fields are folded, some are not.
	 */
    @Override
	public final void handleProperty(CalendarEvent schedulecontact, String name, Vector parameters, String property, boolean folded) {
		// The default is 7. HOME, WORK and FAX combine in parameter order, so "WORK;FAX" and
		// "FAX;WORK" both give 4, while CELL or PAGER override any earlier type.
		int phoneType = 7;
		boolean isPrimary = false;
		
		for (Object param : parameters) {
			String parameter = (String) param;
			if (parameter.equalsIgnoreCase("HOME")) {
				if (phoneType != 5) // keep FAX if we have it already
					phoneType = 1; // HOME
			} else if (parameter.equalsIgnoreCase("WORK")) {
				if (phoneType == 5) {
					phoneType = 4; // WORK FAX 
				}
				else
					phoneType = 3; // WORK
			} else if (parameter.equalsIgnoreCase("CELL")) {
				phoneType = 2; // MOBILE
			} else if (parameter.equalsIgnoreCase("FAX")) {
				if (phoneType == 3)
					phoneType = 4; // WORK FAX
				else
					phoneType = 5; // FAX
			} else if (parameter.equalsIgnoreCase("PAGER")) {
				phoneType = 6; // PAGER
			} else if (parameter.equalsIgnoreCase("PREF")) {
				isPrimary = true;
			}
		}
		
        // The number is normalized before it is stored, so "+1..." numbers are kept with dashes.
        property = sdk.normalizePhone(property);

        schedulecontact.addNote(new Phone(phoneType, property, null, isPrimary));
	}
}
