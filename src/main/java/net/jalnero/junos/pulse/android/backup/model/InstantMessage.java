package net.jalnero.junos.pulse.android.backup.model;

/**
 * One instant-messaging address of a contact. The protocol is a known protocol name or, for a
 * custom one, the name the user gave it.
 */
public final class InstantMessage {
	private final int type;
	private final boolean primary;
	private final String address;
	private final String protocol;
	private final String label;

	public InstantMessage(int type, boolean primary, String address, String protocol, String label) {
		this.type = type;
		this.primary = primary;
		this.address = address;
		this.protocol = protocol;
		this.label = label;
	}

	public final int getType() {
		return type;
	}

	public final boolean isPrimary() {
		return primary;
	}

	/** The address, which the vCard writes as the IM nick. */
	public final String getAddress() {
		return address;
	}

	public final String getData() {
		return address;
	}

	public final String getNickname() {
		return address;
	}

	public final String getProtocol() {
		return protocol;
	}

	/** A protocol that is not in the known list is stored as the custom protocol's name. */
	public final String getCustomProtocol() {
		return protocol;
	}

	public final String getLabel() {
		return label;
	}
}
