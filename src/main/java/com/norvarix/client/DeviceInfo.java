/*
 * Builds a fixed XML fragment of Version, Manufacturer and FormFactor. When the token data
 * supplies both a version and a type, they fill those elements; otherwise both stay empty, and
 * toString returns the fragment.
 */
package com.norvarix.client;

import com.pridarix.engine.TokenData;

final class DeviceInfo {
    final TokenRequester parent;
	private String infoString;
	private TokenData source;
	
	public DeviceInfo(TokenRequester tr, TokenData src) {
	    parent = tr;
		infoString = "<Version></Version><Manufacturer>Sample Vendor Ltd</Manufacturer><FormFactor></FormFactor>";
		source = src;
		if (source != null && source.getVersion() != null
				&& source.getType() != null)
			infoString = "<Version>" + source.getVersion() + "</Version><Manufacturer>Sample Vendor Ltd</Manufacturer><FormFactor>"
					+ source.getType() + "</FormFactor>";
	}
	
	@Override
	public final String toString() {
		return infoString;
	}
}
