package com.b.c.session;

import com.b.c.exception.InputException;
import com.b.c.exception.VersionException;

import java.util.Vector;

/**
 * A parsed token file or protocol document, read by tag name.
 */
public interface EntryStore {
	public void parse(byte[] data) throws InputException, VersionException;

	/** The character encoding the document declared. */
	public String getEncoding();

	public String getFirstAttribute(String tagName);

	/** The text of the index-th element with that tag, or null. */
	public String getElementText(String tagName, int index);

	/** The leaf values under the path whose tags are listed, as HeaderEntry items. */
	public Vector listEntries(String path, String[] tags, boolean includeMac) throws InputException;

	/** The trimmed text of the first element with that tag, or null. */
	public String lookup(String tagName);
}
