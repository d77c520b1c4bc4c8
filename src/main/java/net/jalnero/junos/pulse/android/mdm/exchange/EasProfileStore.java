/*
 * Stores lists of Exchange profiles as JSON arrays in encrypted preferences, under a pending key
 * and a managed key, and brings device accounts in line with them. The constructor sets the static
 * preferences, editor and context that every static method uses, so an instance must be created
 * before any of those methods is called. saveNewProfiles writes the pending list and, when the
 * device admin is active, calls syncAccounts. syncAccounts deletes device accounts whose hash no
 * longer appears among the pending profiles, copies the pending list to the managed key, and posts
 * a notification when a pending profile has no device account. addManagedAccounts re-adds the
 * managed profiles with a supplied password.
 */
package net.jalnero.junos.pulse.android.mdm.exchange;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.jalnero.junos.pulse.android.ui.PulseNotificationActivity;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.EncryptedPreferences;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.NotificationHelper;

import org.json.JSONArray;
import org.json.JSONException;

public final class EasProfileStore {
	private static final String PREFS_NAME = "EASManagerSettings";
	private static SharedPreferences preferences = null;
	private static SharedPreferences.Editor preferencesEditor = null;
	private static Context context = null;
	
	public static final String NEW_EASES_KEY = "newEASes";
	public static final String MANAGED_EASES_KEY = "managedEASes";
	
	public EasProfileStore(Context context){
		this.context =  context;
		// Mode 0 is Context.MODE_PRIVATE. Reads and writes go through the EncryptedPreferences
		// wrapper.
		preferences = new EncryptedPreferences(this.context, this.context.getSharedPreferences(PREFS_NAME, 0));
		// A single shared editor is kept for every later save.
		preferencesEditor = preferences.edit();
	}
	
	/**
	 * Load the records from NEW_EASES_KEY or MANAGED_EASES_KEY
	 * @param key NEW_EASES_KEY or MANAGED_EASES_KEY
	 */
	public static List loadProfiles(String key) {
		String stringProfiles = null;
		List profiles = new ArrayList();
		// An absent key gives an empty list. An unparseable array is logged and also gives an
		// empty list.
		stringProfiles = preferences.getString(key, null);
		if (stringProfiles != null) {
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(stringProfiles);
				EasProfile profile;
				
				FileLogger.logInfo2(" records from db: "
						+ jsonArray.length());
				for (int i = 0; i < jsonArray.length(); i++) {
					// Entries that fromJson rejects are dropped without a message, so the two
					// counts logged here can differ.
					profile = EasProfile.fromJson(jsonArray.optString(i));
					if (profile != null) {
						profiles.add(profile);
					}
				}
			} catch (JSONException ex) {
				FileLogger.logError2(ex.getMessage());
			}
			FileLogger.logInfo2(" converted records from db: "
					+ profiles.size());
		}
		return profiles;
	}
	
	/**
	 * Put the list of EasProfile records under NEW_EASES_KEY
	 */
	public static void saveNewProfiles(List profiles) {
		boolean status = saveProfiles(profiles, NEW_EASES_KEY);
		if (status) {
			FileLogger.logInfo2("Saving DB, new profile: OK.");
		} else {
			FileLogger.logError2("Saving DB, new profile: Fail.");
		}
		// The sync is attempted whether or not the save succeeded. Any exception is only logged.
		try {
			ExchangeAccountManager accountManager = new ExchangeAccountManager(
					context);
			// Without an active admin, the pending list stays saved but is not applied until
			// syncAccounts runs later.
			if (accountManager.isAdminActive()) {
				syncAccounts(accountManager);
			} else {
				FileLogger.logWarn(
						"Admin is not activated yet.");
			}
		} catch (Exception ex) {
			FileLogger.logError2(ex.getMessage());
		}
	}
	
	
	public static void syncAccounts(ExchangeAccountManager accountManager) {
		boolean hasFailedAdd = false;
		// Both lists are read before anything changes, because the save below overwrites the
		// managed list.
		List oldProfiles = loadProfiles(MANAGED_EASES_KEY);
		List newProfiles = loadProfiles(NEW_EASES_KEY);
		try {
			if (accountManager == null) {
				accountManager = new ExchangeAccountManager(context);
			}
			// Removal must run before the managed key is overwritten, since it compares the
			// previous managed profiles with the new ones.
			removeMissingAccounts(accountManager, oldProfiles, newProfiles);
			boolean status = saveProfiles(newProfiles, MANAGED_EASES_KEY);
			if(status){
				FileLogger.logInfo2("Saving DB, managed profile: OK.");
			} else {
				FileLogger.logError2("Saving DB, managed profile: Fail.");
			}
			// An account id below zero means the device has no matching account for that profile.
			hasFailedAdd = hasFailedAdd(accountManager, newProfiles);
			if(hasFailedAdd){
				// The first pending profile's email is shown, whichever profile lacked an account.
				// Notification id 10 is posted.
				PulseNotificationActivity.setEmailAddress(((EasProfile) newProfiles.get(0)).getEmail());
				NotificationHelper.addPulseNotification(context, 10, 0);
				FileLogger.logInfo2("Reset New account added: send notification");
			}
		} catch (Exception ex) {
			FileLogger.logError2(ex.getMessage());
		}
	}
	
	
	/**
	 * Stops at the first pending profile that has no matching device account.
	 */
	private static boolean hasFailedAdd(ExchangeAccountManager accountManager, List newProfiles){
		boolean hasFailedAdd = false;
		for(int i = 0; i < newProfiles.size(); ++i){
			if(accountManager.getAccountId((EasProfile)newProfiles.get(i)) < 0){
				hasFailedAdd = true;
				break;
			}
		}
		return hasFailedAdd;
	}
	
	/**
	 * An old profile is kept only if some new profile has an equal hash. Changing any hashed
	 * setting, such as the host, changes the hash, so the old account is deleted even when the
	 * email stays the same.
	 */
	private static void removeMissingAccounts(ExchangeAccountManager accountManager, List oldProfiles, List newProfiles){
		for (int i = 0; i < oldProfiles.size(); i++) {
			EasProfile oldProfile = (EasProfile) oldProfiles.get(i);
			boolean hasMissingAccount = true;
			for (int j = 0; j < newProfiles.size(); j++) {				
				String oldHash = oldProfile.getHash();
				String newHash = ((EasProfile)newProfiles.get(j)).getHash();
				if(oldHash.equals(newHash)){
					hasMissingAccount = false;
				}
			}
			if(hasMissingAccount) {
				accountManager.removeAccount(oldProfile);
			}
		}
	}
	
	/**
	 * Store the list of EasProfile under a key.
	 * @return status of the operation, true if succeed, false otherwise
	 */
	private static boolean saveProfiles(List profiles, String key) {
		// Each profile is stored as its JSON string inside the array.
		FileLogger.logInfo2( " trying to save into db: "
				+ profiles.size());
		JSONArray jsonArray = new JSONArray();
		EasProfile profile;
		
		Iterator iterator = profiles.iterator();
		while (iterator.hasNext()) {
			profile = (EasProfile) iterator.next();
			DeviceUtils.getWifiMac(context);
			jsonArray.put(profile.toJson());
		}
		// An empty list stores null under the key rather than an empty array.
		if (profiles != null && !profiles.isEmpty()) {
			preferencesEditor.putString(key, jsonArray.toString());
		} else {
			preferencesEditor.putString(key, null);
		}

		// commit writes synchronously and returns whether the write succeeded.
		return preferencesEditor.commit();
	}

	/**
	 * The password is set only on the loaded copies and is not saved back, because the list is
	 * never re-saved. Failed adds are not logged.
	 */
	public static void addManagedAccounts(String password) {
		ExchangeAccountManager accountManager = new ExchangeAccountManager(context);
		List oldProfiles=EasProfileStore.loadProfiles(EasProfileStore.MANAGED_EASES_KEY);
		
		for (int i = 0; i < oldProfiles.size(); i++) {
			EasProfile oldProfile=(EasProfile)oldProfiles.get(i);
			oldProfile.setPassword(password);
			boolean added=accountManager.addAccount(oldProfile);
			
			if(added){
				FileLogger.logInfo2(oldProfile.getEmail()+" adding.");
			}
		}
	}
}
