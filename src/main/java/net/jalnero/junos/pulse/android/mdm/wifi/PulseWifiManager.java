package net.jalnero.junos.pulse.android.mdm.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.TextUtil;
import net.jalnero.junos.pulse.android.util.AppLog;

public final class PulseWifiManager {

	private final String TAG = "PulseWifiManager";
	
	private static PulseWifiManager instance = null;
	Context context;
	private WifiManager wifiManager;
	
	private WifiPolicy policy;
	private HashMap managedNetworks = null;
	BroadcastReceiver wifiStateReceiver = new WifiStateReceiver(this);	
	
	/**
	 *  used to kickoff configuration merge if wifi was originally disabled
	 */
	boolean enablingWifi;

	private PulseWifiManager() {
	}
	
	/**
	 * update any matching network configurations that are already managed,
	 * configure any new network profiles that are not being managed yet
	 */
	private int mergeNetworks(HashMap networks) {

		AppLog.logInfo2("attempting to merge " + Integer.toString(networks.size()) + " network configurations");
		
		// load currently managed networks
		loadManagedNetworks();
		
		// configure priorities for the wifi configs
		TextUtil.assignPriorities(networks);		
		
		int actions = 0;
		
		// update or install all wifiConfig profiles in the networks table
		for (Iterator it = networks.values().iterator(); it.hasNext(); ) {

			WifiNetworkEntry newEntry = (WifiNetworkEntry) it.next();

			// figure out if this is a pulse managed network
			if (TextUtil.isManagedSsid(newEntry.name)) {

				// managedNetworks is keyed by SSID name and filled by loadManagedNetworks.
				WifiNetworkEntry originalEntry = (WifiNetworkEntry) managedNetworks.get(newEntry.name);
				
				if (originalEntry != null) {
					
					// An entry whose config has no decodable SSID is added again and recorded as
					// managed.
					if (!TextUtil.hasValue(TextUtil.decodeSsid(newEntry.config.SSID))) {
						
						AppLog.logInfo2("adding existing managed network " + originalEntry.name);

						if (TextUtil.addNetwork(newEntry)) {
							
							WifiSettings.addManagedNetwork(newEntry.name);
							actions++;
						}
						else {
							
							AppLog.logDebug("error adding wifi config: " + newEntry.name);
						}
					}
					else if (!originalEntry.config.equals(newEntry.config)) {
						
						// Changed managed configs are replaced by removing the old network id and
						// then adding the new entry. This path does not increment actions.
						if (!wifiManager.removeNetwork(originalEntry.config.networkId)) {

                            AppLog.logDebug("unable to remove network id/" + Integer.toString(
                                            originalEntry.config.networkId) +
                                            " ssid/" + originalEntry.config.SSID);
							}
						
						if (!TextUtil.addNetwork(newEntry)) {
							
							AppLog.logDebug("error adding wifi config: " + newEntry.name);
						}
					}
					else {
						
						AppLog.logInfo2("no change in existing managed network " + originalEntry.name);
					}
				}
				
				// Runs for every managed-SSID entry, even when no original entry exists; false
				// keeps the other networks enabled.
				wifiManager.enableNetwork(newEntry.config.networkId, false);
			}
			else {
	
				// new config not in currently managed list
				if (!TextUtil.hasValue(newEntry.name)) {

					AppLog.logInfo2("adding new network " + newEntry.name);

					if (TextUtil.addNetwork(newEntry)) {
						WifiSettings.addManagedNetwork(newEntry.name);
						actions++;
					}
					else {

						AppLog.logDebug("error adding wifi config: " + newEntry.name);
					}
				}
				else{

					// update the netwoks if in policy but stale	
					AppLog.logInfo2("network already present in unmanaged state, updating configuration: " + newEntry.name);

					if (TextUtil.updateNetwork(newEntry)) {
						
						WifiSettings.addManagedNetwork(newEntry.name);
						actions++;
					}
					else {
						
						AppLog.logDebug("error updating wifi config: " + newEntry.name);
					}
				}
			}
		}
		
		// deal with removing previously managed networks that are no longer in the current policy
		List wifiConfigList = wifiManager.getConfiguredNetworks();
	
		for(Iterator it = wifiConfigList.iterator(); it.hasNext(); ) {
		
			WifiConfiguration wifiConfig = (WifiConfiguration) it.next();
			String ssid = TextUtil.decodeSsid(wifiConfig.SSID);
			
			// Only managed-looking SSIDs absent from the new policy are removed, so networks
			// configured by the user are untouched.
			if (TextUtil.isManagedSsid(ssid) && !networks.containsKey(ssid)) {

				AppLog.logInfo2("removing network " + ssid);
				
				// remove all profiles of the network that were previously saved and not seen again
				if (!wifiManager.removeNetwork(wifiConfig.networkId)) {

                    AppLog.logError2("unable to remove network id/" + Integer.toString(wifiConfig.networkId) +
                            " ssid/" + wifiConfig.SSID);
				}
				
				WifiSettings.removeManagedNetwork(ssid);
				actions++;
			}
		}	
		
		// Removals and additions are persisted only here, after both passes.
		if (!wifiManager.saveConfiguration()) {
			
			AppLog.logError2("error saving wifi configuration, see log cat");
		}
		
		// recompute priorities for managed networks
		TextUtil.assignPriorities(policy.networks);
		
		// remember the merged networks as the currently managed ones
		managedNetworks = networks;
		
		AppLog.logDebug("---[ Updated Wifi Network Priorities ]---");		
		
		for (Iterator it = wifiManager.getConfiguredNetworks().iterator(); it.hasNext(); ) {

			WifiConfiguration config = (WifiConfiguration) it.next();
			
        	AppLog.logDebug("    ssid/" + config.SSID + " --> " + config.priority);			
		}
		
		// return number of actions made merging the config policy
		return actions;
	}

	/**
	 * singleton declaration
	 */
	public static PulseWifiManager getInstance() {
	
		// Lazily created without synchronization; callers are expected to use it from one thread.
		if (instance == null) {
			
			instance = new PulseWifiManager();
		}
		
		return instance;		
	}

	/**
	 * listen for wifi state events and reconfigure on state change
	 */
	void onWifiState(int state) {

		// Acts only while enablingWifi is set, so enabled broadcasts not triggered by
		// enableAndApply are ignored.
		if (state == WifiManager.WIFI_STATE_ENABLED && enablingWifi) {

			// reset wifi state flag
			enablingWifi = false;
			
			// unregister the state change receiver
			context.unregisterReceiver(wifiStateReceiver);
			
			// now let's apply the policies - they can't be configured unless
			// wifi is on	
			applyPolicy();
		}
	}
	
	private void initialize() {

		context = JunosApplication.getInstance();
		
		// initialize the settings manager if it hasn't been yet
		if (context != null) {
			
			WifiSettings.init(context);
		}
		
		if (wifiManager == null) {
			
			// The wifi service is requested only once. A null context here would throw, because
			// the guard above covers only WifiSettings.init.
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		
		TextUtil.prepareWifi(wifiManager);
	}

	private void loadManagedNetworks() {

		// we will store the current networks for the policy
		if (managedNetworks == null) {
			
			managedNetworks = new HashMap();
			
			for (Iterator it = WifiSettings.getManagedNetworks().iterator(); it.hasNext(); ) {
				
				String ssid = (String) it.next();		
				// The saved SSIDs are resolved against the current policy; SSIDs the policy no
				// longer has are logged and left out.
				WifiNetworkEntry we = (WifiNetworkEntry) policy.networks.get(ssid);
				
				if (we == null) {

					AppLog.logError2("managed network not found in policy");
				}
				else {
				
					managedNetworks.put(ssid, we);
				}
			}
		}	
	}

	/**
	 * regsister the wifi state event receiver with the app
	 */
	private void registerWifiReceiver() {
		
        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        context.registerReceiver(wifiStateReceiver, wifiFilter);
        
        AppLog.logDebug("listening for wifi events...");
	}

	final boolean applyPolicy() {
		
		HashMap networks = policy.networks;
		
		if (networks == null) {

			AppLog.logDebug("Could not apply wifi config");
			return false;
		}
		
        for(Iterator it = networks.values().iterator(); it.hasNext();) {

            WifiNetworkEntry entry = (WifiNetworkEntry)it.next();			
            
            AppLog.logDebug("  --> matched network:  " + entry.name);
        }

        AppLog.logDebug("syncing wifi priorities...");

        TextUtil.sortPriorities(networks);

        AppLog.logDebug("merging " + Integer.toString(networks.size()) + " networks...");
            
        int actions = mergeNetworks(networks);

        if (actions > 0) {

        	AppLog.logDebug("updated " + Integer.toString(actions) + " network configurations");
        }

        return true;
	}
	
	private int unmanageNetworks() {
			
		int n = 0;	
			
		HashMap networks = policy.networks;		
		
		for (Iterator it = networks.values().iterator(); it.hasNext(); ) {
		
			WifiNetworkEntry we = (WifiNetworkEntry) it.next();

			if (TextUtil.isManagedSsid(we.name)) {

				if (TextUtil.removeEntry(we)) {

					n++;
				}
				
				WifiSettings.removeManagedNetwork(we.name);
				managedNetworks.remove(we.name);
			}
		}
		
		// When the save fails the count is reported as 0, although the entries were already
		// removed from the settings.
		if (!wifiManager.saveConfiguration()) {

			n = 0;
		}
		
		return n;
	}

	/**
	 * save the policy and ensure the state of the wifiManager is up to date
	 */
	public final void setPolicy(WifiPolicy wifiPolicy) {

		// initialize must run before enableAndApply, which depends on wifiManager and context.
		initialize();
		policy = wifiPolicy;
	}

	/**
	 * enable the wireless adapter, register wifi state listener, and apply the policy
	 */
	public final void enableAndApply() {

		// When wifi is off, the policy is applied later by onWifiState after the enabled broadcast
		// arrives; if enabling fails, the receiver stays registered with the flag unset.
		if (!wifiManager.isWifiEnabled()) {

			
			// we register this wifi state listener so that we know when
			// the wifi device is ready for us to use it
			IntentFilter wifiFilter = new IntentFilter();
	        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	        context.registerReceiver(wifiStateReceiver, wifiFilter);
	        
	        AppLog.logDebug("listening for wifi events...");

			// note the field to use on wifi state change from the system broadcaster
	        if (!wifiManager.setWifiEnabled(true)) {

	        	AppLog.logError2("Could not enable wifi device");	        	
	        }
	        else {
	        	
				enablingWifi = true;
	        }
		}
		else if (!applyPolicy()) {			

			AppLog.logDebug("error applying wifi configs");		       
		}
	}

	/**
	 * Removes every managed-SSID network and its settings entry, but does not call
	 * saveConfiguration.
	 */
	protected final void clearManagedNetworks() {

		initialize();

		List configs = wifiManager.getConfiguredNetworks();

		if (configs == null) {

			AppLog.logDebug("no configured networks available, wifi may be disabled");
			return;
		}

		for (Iterator it = configs.iterator(); it.hasNext(); ) {
	
			WifiConfiguration wifiConfig = (WifiConfiguration) it.next();

			String ssid = TextUtil.decodeSsid(wifiConfig.SSID);
			
			if (TextUtil.isManagedSsid(ssid)) {
			
				AppLog.logInfo2("removing network " + ssid);
				
				if (!wifiManager.removeNetwork(wifiConfig.networkId)) {

                    AppLog.logDebug("unable to remove network id/" + Integer.toString(wifiConfig.networkId) +
                            " ssid/" + wifiConfig.SSID);
				}
				
				WifiSettings.removeManagedNetwork(ssid);
			}
		}
	}
}
