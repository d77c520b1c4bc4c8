package net.jalnero.junos.pulse.android.backup;

import java.util.Vector;

import net.jalnero.junos.pulse.android.backup.model.CalendarEvent;
import net.jalnero.junos.pulse.android.backup.model.InstantMessage;
import net.jalnero.junos.pulse.android.backup.model.Tag;

/**
 * The ContactsContract reader's handler for the name fields, URL and the per-service IM properties
 * such as X-AIM: the name fields are read as NameFieldHandler reads them, a URL becomes a tag, and
 * each IM property an address of its service.
 */
final class ImPropertyWriter implements PropertyHandler {
	private final NameFieldHandler names;
	private final Vector imTypes;
	private final VCardFormat sdk;

	ImPropertyWriter(VCardFormat sdk, Vector imTypes) {
		this.sdk = sdk;
		this.names = new NameFieldHandler(sdk);
		this.imTypes = imTypes;
	}

	@Override
	public final void handleProperty(CalendarEvent contact, String name, Vector parameters, String property, boolean folded) {
		if (name.equals("URL")) {
			Tag tag = new Tag();
			tag.setLabel(property);
			contact.addTag(tag);
		} else if (imTypes.contains(name)) {
			// X-SKYPE-USERNAME is the Skype service, X-GOOGLE-TALK GOOGLE_TALK
			String protocol = name.substring(2).replace("-USERNAME", "").replace('-', '_');
			boolean isPrimary = parameters.contains("PREF");
			contact.addContact(new InstantMessage(3, isPrimary, sdk.unescapeEntities(property), protocol, null));
		} else {
			names.handleProperty(contact, name, parameters, property, folded);
		}
	}
}
