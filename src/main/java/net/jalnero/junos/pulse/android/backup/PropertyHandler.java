package net.jalnero.junos.pulse.android.backup;

import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;

/**
 * This interface is used to handle different property fields for vCards.
 */
public interface PropertyHandler {
	/**
	 * This method is used to add the property in the right field of the contact.
	 *
	 * @param contact    The complete contact where the property has to be added.
	 * @param name       Name field.
	 * @param parameters The parameter field.
	 * @param property   The proprty itself that has to be added.
	 * @param folded     Some fields are folded, some are not.
	 */
	public void handleProperty(CalendarEvent contact, String name, Vector parameters, String property, boolean folded);
}
