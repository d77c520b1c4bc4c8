package net.jalnero.junos.pulse.android.mdm.vpn;

import android.content.Intent;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.ui.GenericPopupActivity;
import net.jalnero.junos.pulse.android.util.ConnectionManager;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class VpnPolicyManager {

	private static final String TAG = "VPNPolicyManager";
	
	/**
	 * creates a hash of the vpn profile based on all the 
	 * profile's data at the current time
	 */
	private static String computeHash(VpnProfile profile) {

		// The fields are concatenated with no separator, so different field values can produce the
		// same input string; a null field is appended as the text "null".
		StringBuffer sb = new StringBuffer();	
		
		String uuid = profile.getUuid(), 
					   displayName = profile.getDisplayName(),
					   url = profile.getUrl(), 
					   username = profile.getUsername(), 
					   realm = profile.getRealm(), 
					   role = profile.getRole(), 
					   token = profile.getToken(), 
					   password = profile.getPassword();
		
		sb.append(uuid);
		sb.append(displayName);
		sb.append(url);
		sb.append(username);
		sb.append(realm);
		sb.append(role);
		sb.append(token);
		sb.append(password);
		
		// The profile's uuid is passed as the first argument to hmacString, so two profiles with
		// identical data but different uuids get different aliases.
		String alias = net.jalnero.junos.pulse.android.util.DeviceUtils.hmacString(profile.getUuid(), sb.toString());

		return alias;
	}

	/**
	 * 
	 * updates VPN profiles from externally retrieved policy
	 * 
	 * @param vpnProfiles
	 */
	public static void updateProfiles(List vpnProfiles) {

		// a list of the new/updated profiles to save
		List saveProfiles = new Vector();
		
		List deleteProfiles = new Vector();
		
		JunosApplication app = JunosApplication.getInstance();
		
		// build a list of the current profiles by uuid for comparison later
		Map historyProfiles = new HashMap();
		
		// Entries with an empty uuid are never placed in the map, so they can neither be matched
		// against the policy nor removed by the cleanup step below.
		for (VpnProfile vp: (List<VpnProfile>) app.getHistory()){

			if (!TextUtils.isEmpty(vp.getUuid())) {
				
				historyProfiles.put(vp.getUuid(), vp);
			}
		}
		
		List managedProfileUuids = new Vector();
		
		// check for updates to part of the policy
		if (!vpnProfiles.isEmpty()) {

			for (VpnProfile vp: (List<VpnProfile>) vpnProfiles) {
		
				// The alias is recomputed from the incoming data and compared with the alias
				// stored on the history profile, so any change to a hashed field counts as an
				// update.
				vp.setAlias(computeHash(vp));
				
				// keep track of the policy profiles for the cleanup step
				managedProfileUuids.add(vp.getUuid());
				
				if (historyProfiles.containsKey(vp.getUuid())) {

					AppLog.logDebug("Found an existing VPN profile for " + vp.getDisplayName());
					
					VpnProfile currentVpn = (VpnProfile) historyProfiles.get(vp.getUuid());
					
					if (!vp.getAlias().equals(currentVpn.getAlias())) {

						AppLog.logDebug("VPN Profile data has changed since last update for " + vp.getDisplayName());

						// this is a policy update that should replace the in-memory profile,
						// keeping the id of the existing profile
						vp.setId(currentVpn.getId());
						
						saveProfiles.add(vp);
						
						// if the device is currently connected to this pulse gateway
						// disconnect it and display an alert to the user
						if (disconnectIfConnected(app, currentVpn.getDisplayName())) {

							Intent modifiedIntent = new Intent(app, GenericPopupActivity.class);
							modifiedIntent.putExtra("title", app.getString(R.string.session_disconnect_alert));
							modifiedIntent.putExtra("message", app.getString(R.string.session_disconnect_modified));
							modifiedIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							app.startActivity(modifiedIntent);
						}
					} else {

						AppLog.logDebug("VPN Profile data hasn't changed since last update for " + vp.getDisplayName());
					}
				} else {			
					
					saveProfiles.add(vp);
				}
			}
		}
		
		// step 2 - if the new policy no longer contains a profile contained
		// in the local profile history, the policy has changed and the profile
		// should then be removed
		// note, only remove the profile if it's a policy profile, do NOT wipe out user
		// created profiles as well
		for (VpnProfile currentProfile: (Collection<VpnProfile>) historyProfiles.values()) {
			
			// is this profile a managed policy profile?
			if (currentProfile.isFlag1()) {

				// and is it no longer in our policy list?
				if (!managedProfileUuids.contains(currentProfile.getUuid())) {

					AppLog.logDebug("VPN Profile " + currentProfile.getDisplayName() + "is no longer part of the policy and will be removed.");
					deleteProfiles.add(currentProfile);
					
					// if the device is currently connected to this pulse gateway
					// disconnect it and display an alert to the user
					if (disconnectIfConnected(app, currentProfile.getDisplayName())) {

						Intent removedIntent = new Intent(app, GenericPopupActivity.class);
						removedIntent.putExtra("title", app.getString(R.string.session_disconnect_alert));
						removedIntent.putExtra("message", app.getString(R.string.session_disconnect_deleted));
						removedIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						app.startActivity(removedIntent);					
					}
				}
			}
		}
		
		ConnectionManager connectionsManager = new ConnectionManager(app);
		
		// Deletes run before saves; a uuid is never in both lists, because deletions only take
		// profiles whose uuid is absent from the policy.
		if (!deleteProfiles.isEmpty()) {

			connectionsManager.deleteConnections(deleteProfiles);
		}
		
		if (!saveProfiles.isEmpty()) {
			
			connectionsManager.updateConnections(saveProfiles);
		}
	}

	/**
	 * Returns true only when a session is up and the current hostname equals the given display
	 * name; the caller shows its alert only in that case.
	 */
	private static boolean disconnectIfConnected(JunosApplication app, String displayName) {

		boolean vpnDisconnected = false;

		if (app.getConfig().isConnected() && 
				app.getHostname().equals(displayName)) {

			// startService is called before the bookmark manager's disconnect.
			app.startService();
			app.getBookmarkManager().logout();
			vpnDisconnected = true;
		}
		
		return vpnDisconnected;
	}
}
