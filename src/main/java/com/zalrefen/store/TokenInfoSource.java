package com.zalrefen.store;

import com.b.c.exception.InputException;
import com.b.c.exception.VersionException;

/**
 * The provisioning protocol's view of a received document: fed with the response bytes, then read
 * by element name.
 */
public interface TokenInfoSource {
	public void parse(byte[] data) throws InputException, VersionException;

	public String getElementText(String tagName, int index);

	public String lookup(String tagName);
}
