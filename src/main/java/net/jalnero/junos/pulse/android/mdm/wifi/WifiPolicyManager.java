package net.jalnero.junos.pulse.android.mdm.wifi;

import android.text.TextUtils;

import java.util.HashMap;

import net.jalnero.junos.pulse.android.util.AppLog;

import org.w3c.dom.Document;

/**
 * 
 * manages wifi policy data through the singleton interface
 * 
 */
public final class WifiPolicyManager implements WifiPolicyListener {

	private String TAG = "WifiPolicyManager";
	
	@Override
	public final void onPolicyUpdate(String xmlPolicy, HashMap hashTable) {
		
		PulseWifiManager pulseWifiManager = PulseWifiManager.getInstance();

		/* 
		 * process empty policy
		 */
		if (TextUtils.isEmpty(xmlPolicy)) {
			
			// With an empty policy, managed networks are removed without changing the wifi state.
			pulseWifiManager.clearManagedNetworks();
			return;
		}
		
		WifiPolicyParser parser = new WifiPolicyParser();	
		Document document = WifiPolicyParser.parseXml(xmlPolicy);

		// Parse failures return early, leaving the current networks unchanged.
		if (document == null) {

			AppLog.logDebug("error creating policy document");
			return;
		}

		WifiPolicy policy = parser.parseConfigs(document, hashTable);
		
		if (policy == null) {

			AppLog.logDebug("parse error in wifi policies");
			return;
		}

		// enable the wifi device on the handset and apply the newly parsed policy
		pulseWifiManager.setPolicy(policy);
		pulseWifiManager.enableAndApply();		
	}	
}
