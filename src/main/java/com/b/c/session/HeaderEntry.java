package com.b.c.session;

/**
 * One leaf value of a parsed document, with the path of the section it sits in.
 */
public final class HeaderEntry {
	private final String path;
	private final String name;
	private final String value;

	public HeaderEntry(String path, String name, String value) {
		this.path = path;
		this.name = name;
		this.value = value;
	}

	public final String getPath() {
		return path;
	}

	public final String getName() {
		return name;
	}

	public final String getValue() {
		return value;
	}
}
