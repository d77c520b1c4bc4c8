/*
 * Persists the set of SSIDs this client manages, and a per-SSID config hash, as JSON strings in an
 * EncryptedPreferences store wrapped around a private SharedPreferences file. init must run first,
 * because every other method uses the static preferences and editor it creates;
 * PulseWifiManager.initialize calls it. Each update is read-modify-write: it reads the current
 * JSON, changes it in memory, stages it through the one shared editor and commits, returning the
 * commit result.
 */
package net.jalnero.junos.pulse.android.mdm.wifi;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.jalnero.junos.pulse.android.util.EncryptedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * stores and retrieves application preferences
 * 
 *
 */
public final class WifiSettings {

	private static final String TAG = "WifiManagerSettings";

	public static final String BOOT_START_ENABLED_KEY = "wifiManagerBootStartEnabled";
	public static final String OFFLOAD_SERVER_URL_KEY = "offloadServerUrl";
	public static final String ENABLE_MOCK_LOCATIONS_KEY = "enableMockLocations";
	public static final String CURRENT_MOCK_LOCATION_KEY = "currentMockLocation";
	public static final String WIFI_POLICY_KEY = "wifiPolicy";
	public static final String MANAGED_NETWORKS_KEY = "managedNetworks";
	public static final String NETWORK_CONFIG_HASHES_KEY = "networkConfigHashes";
	public static final String LAST_POLICY_UPDATE_TIME_KEY = "lastPolicyUpdateTime";
	public static final String LAST_POLICY_UPDATE_ATTEMPT_TIME_KEY = "lastPolicyUpdateAttemptTime";
	public static final String LAST_POLICY_UPDATE_ERROR_KEY = "lastPolicyUpdateError";
	public static final String POLICY_UPDATE_INTERVAL_KEY = "policyUpdateInterval";
	public static final String POLICY_UPDATE_RETRY_INTERVAL_KEY = "policyUpdateRetryInterval";
	public static final String GEOCODE_QUERY_RETRY_INTERVAL_KEY = "geocodeQueryRetryInterval";
	public static final String CAPTIVE_PORTAL_RETRY_INTERVAL_KEY = "captivePortalRetryInterval";
	public static final String OFFLOAD_REPORT_KEY = "offloadReport";
	public static final String OFFLOAD_REPORT_INTERVAL_KEY = "offloadReportInterval";
	public static final String OFFLOAD_REPORT_RETRY_INTERVAL_KEY = "offloadReportRetryInterval";
	public static final String LAST_OFFLOAD_REPORT_TIME_KEY = "lastOffloadReportTime";
	public static final String ENABLE_CAPTIVE_PORTAL_KEY = "enableCaptivePortal";
	public static final String STORED_DEVICE_ID_KEY = "storedDeviceId";

	private static SharedPreferences preferences = null;
	private static SharedPreferences.Editor editor = null;
	private static Context context = null;

	/**
	 * returns the set of ssids managed by this application
	 */
	public static Set getManagedNetworks() {	
		
		Set networkNames = new HashSet();
		// A missing key yields an empty set; stored text that cannot be parsed is caught and also
		// yields an empty set, since the JSONArray constructor throws before any element is added.
		// Duplicates in the array collapse in the HashSet.
		String ssids = preferences.getString(MANAGED_NETWORKS_KEY, null);
	
		if (ssids != null) {
		
			try {
			
				JSONArray arr = new JSONArray(ssids);
			
				for (int i = 0; i < arr.length(); i++) {

					networkNames.add(arr.optString(i));
				}
			} 
			catch (JSONException e) {

				e.printStackTrace();
			}
		}
	
		return networkNames;		
	}

	/**
	 * initialize the application settings with the current context
	 * 
	 * @param appContext
	 */
	public static void init(Context appContext) {
		
		// Only the first context is kept, and later calls reuse the existing store; the editor is
		// created once and shared by every write.
		if (context == null) {

			context = appContext;
			preferences = new EncryptedPreferences(context, 
					context.getSharedPreferences(TAG, Context.MODE_PRIVATE));
		}
		
		if (editor == null) {
			
			editor = preferences.edit();
		}
	}

	/**
	 * add a managed network, by placing it's ssid in the set of current managed network values
	 * 
	 * @param ssid
	 */
	public static boolean addManagedNetwork(String ssid) {
		
		Set networkNames = getManagedNetworks();
		
		// Adding an SSID already present leaves the set unchanged but still rewrites and commits
		// it.
		networkNames.add(ssid);
		
		return saveManagedNetworks(networkNames);
	}

	/**
	 * set the stored hash for the config
	 * 
	 */
	public static boolean setNetworkConfigHash(String ssid, int hash) {
		
		try {
			
			JSONObject hashObj;
			String hashes = preferences.getString(NETWORK_CONFIG_HASHES_KEY, null);

			// With no stored object a new one is started, and an existing entry for the ssid is
			// overwritten; for example, stored {"A":5} with ssid B and hash 7 becomes
			// {"A":5,"B":7}.
			if (hashes == null) {
				
				hashObj = new JSONObject();
			}
			else {
				
				hashObj = new JSONObject(hashes);
			}
			
			hashObj.put(ssid, hash);
			
			editor.putString(NETWORK_CONFIG_HASHES_KEY, hashObj.toString());
		} 
		catch (JSONException e) {
		
			e.printStackTrace();
		}		
		
		// Commit runs even when parsing failed, in which case this call staged nothing new.
		return editor.commit();
	}

	private static boolean saveManagedNetworks(Set networks) {
		
		JSONArray arr = new JSONArray();
		
		for (Iterator it = networks.iterator(); it.hasNext(); ) {
			
			arr.put((String) it.next());
		}		

		// An empty set is stored as null instead of as an empty array string.
		if (!networks.isEmpty()) {
			
			editor.putString(MANAGED_NETWORKS_KEY, arr.toString());
		}
		else {
			
			editor.putString(MANAGED_NETWORKS_KEY, null);
		}		
		
		return editor.commit();
	}

	public static boolean removeManagedNetwork(String ssid) {
		
		Set networks = getManagedNetworks();
		
		networks.remove(ssid);
	
		return saveManagedNetworks(networks);
	}

	/**
	 * get the stored hash for the config
	 * 
	 * @param ssid
	 */
	private static int getNetworkConfigHash(String ssid) {
		
		int hash = 0;
		
		try {
			
			// If the stored value cannot be parsed or holds no entry for ssid, the JSONException
			// is caught and 0 is returned, so 0 also stands for an unknown ssid.
			JSONObject obj = new JSONObject(preferences.getString(NETWORK_CONFIG_HASHES_KEY, ""));		
			hash = obj.getInt(ssid);
		} 
		catch (JSONException e) {
		
			e.printStackTrace();
		}
		
		return hash;
	}

	/**
	 * remove it from the list of configs
	 * 
	 * @param ssid
	 */
	private static boolean removeNetworkConfigHash(String ssid) {
		
		try {
		
			JSONObject obj = new JSONObject(preferences.getString(NETWORK_CONFIG_HASHES_KEY, ""));
			// Removing an absent ssid changes nothing, but the object is still rewritten and
			// committed.
			obj.remove(ssid);
			
			editor.putString(NETWORK_CONFIG_HASHES_KEY, obj.toString());
		} catch (JSONException e) {
		
			e.printStackTrace();
		}
			
		return editor.commit();		
	}
}
