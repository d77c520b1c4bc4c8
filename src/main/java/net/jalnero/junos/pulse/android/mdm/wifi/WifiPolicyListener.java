package net.jalnero.junos.pulse.android.mdm.wifi;

import java.util.HashMap;

/**
 * 
 * used for hooking into wifi policy updates from other components
 * 
 */
public interface WifiPolicyListener {

	/**
	 * An empty xmlPolicy is treated as a request to clear all managed networks.
	 */
	public void onPolicyUpdate(String xmlPolicy, HashMap hashTable);
}
