package net.jalnero.junos.pulse.android.mdm.wifi;

import java.util.HashMap;

import org.w3c.dom.Document;

public final class WifiPolicy {

	/**
	 * two maps with twin utility, a hashmap for storing network policies using the
	 * underlying id as a key and a hashmap for storing the policy hashes
	 */
	public HashMap	networks;    
	public HashMap networkHashes;
	
	public Document document;

	public WifiPolicy() {
		
		networks = new HashMap();    
		networkHashes = new HashMap();
	}	
	
	/**
	 * determine if our config policy already has the network by checking our hashmap
	 */
	private boolean hasNetwork(String id) {

		return networks.get(id) != null;
	}
}
