package net.jalnero.junos.pulse.android.backup.model;

/**
 * One telephone number of a contact, with its Contacts.Phones type and optional custom label.
 */
public final class Phone {
	private final int type;
	private final String number;
	private final String label;
	private final boolean primary;

	public Phone(int type, String number, String label, boolean primary) {
		this.type = type;
		this.number = number;
		this.label = label;
		this.primary = primary;
	}

	public final int getType() {
		return type;
	}

	public final String getNumber() {
		return number;
	}

	public final String getLabel() {
		return label;
	}

	public final boolean isPrimary() {
		return primary;
	}
}
