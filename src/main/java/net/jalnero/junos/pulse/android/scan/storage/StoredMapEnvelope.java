/*
 * Serializable pair of a format version and a map, written as one object so a reader can check the
 * version before using the map.
 */
package net.jalnero.junos.pulse.android.scan.storage;

import java.io.Serializable;
import java.util.Map;

final class StoredMapEnvelope implements Serializable
{

	private final String version;
	private final Map payload;

	public StoredMapEnvelope(String version, Map payload)
	{
		this.version = version;
		this.payload = payload;
	}

	final String getVersion()
	{
		return version;
	}

	final Map getPayload()
	{
		return payload;
	}
}
