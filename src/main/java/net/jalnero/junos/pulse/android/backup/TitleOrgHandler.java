package net.jalnero.junos.pulse.android.backup;

import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.Attachment;
import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;

/**
 * This class handles the organization or title fields of a vCard.
 */
final class TitleOrgHandler implements PropertyHandler {
    final VCardFormat sdk;

    TitleOrgHandler(VCardFormat sdk) {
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
		if (name.equals("TITLE")) {
			boolean added = false;
			// A TITLE fills the first attachment that has no title yet, pairing it with an earlier
			// ORG; otherwise it starts a new attachment.
			for(Attachment at :contact.getAttachments()) {
				if (at.getMimeType() == null) {
					at.setMimeType(property);
					added = true;
					break;
				}
			}
			if (!added) {
				Attachment at = new Attachment(1, null, property, null);
				contact.addAttachment(at);
			}
		} else if (name.equals("ORG")) {
			// When an ORG fills an existing attachment, the whole value is stored. A new
			// attachment keeps only the first ';' component.
			String[] orgs = property.split(";");
			boolean added = false;
			for(Attachment at :contact.getAttachments()) {
				if (at.getUri() == null) {
					at.setUri(property);
					added = true;
					break;
				}
			}
			if (!added) {
				Attachment at = new Attachment(1, null, null, orgs[0]);
				contact.addAttachment(at);
			}
		}
	}
}
