/*
 * Wraps the Samsung enterprise ExchangeAccountPolicy to add, look up and delete the Exchange
 * account described by a profile. The admin state is read once in the constructor and kept for
 * this instance. getAccountId supplies the ids that removeAccount and the profile store rely on.
 */
package net.jalnero.junos.pulse.android.mdm.exchange;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.ExchangeAccountPolicy;
import android.content.Context;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

public final class ExchangeAccountManager {
	private EnterpriseDeviceManager deviceManager;
	private ExchangeAccountPolicy exchangeAccountPolicy;
	private boolean adminActive;
	
	
	public ExchangeAccountManager(Context context) {
		// Gets the enterprise device manager through the "enterprise_policy" system service name.
		deviceManager = (EnterpriseDeviceManager) context.getSystemService("enterprise_policy");
		exchangeAccountPolicy = deviceManager.getExchangeAccountPolicy();
		
		try{
			// Any failure counts as an inactive admin. The value is not refreshed, so a later
			// activation is not seen by this instance.
			adminActive=deviceManager.isAdminActive(PreferenceStore.getAdminComponent());
		}catch(Exception e){
			adminActive=false;
		}
	}
	
	public final boolean isAdminActive() {
			return adminActive;
	}


	/**
	 * Returns true only when addNewAccount returned a positive account id, and false when it failed
	 * or threw. The email is used for display name, user and sender address. The SSL flag
	 * is passed twice.
	 */
	public final boolean addAccount(EasProfile mspProfile) {
		String email = mspProfile.getEmail();		
		long ret = 0; 
		
		try {
			// Register the profile as a new Exchange account on the device
			ret = exchangeAccountPolicy.addNewAccount(email,
	                email,
	                email,
	                mspProfile.getDomain(),
	                mspProfile.getStatus(),
	                5,
	                false,
	                email,
	                "12.0",
	                "",
	                true,
	                false,
	                mspProfile.getHost(),
	                mspProfile.getUseSSL(),
	                mspProfile.getUseSSL(),
	                true,
	                mspProfile.getPassword(), null);
			
			// The broadcast is sent only if addNewAccount did not throw. On an exception ret stays
			// 0, so the method returns false.
			exchangeAccountPolicy.sendAccountsChangedBroadcast();
		} catch (Exception ex){
			FileLogger.logError2(ex.getMessage());
		}
		
		return (ret > 0);
	}

	/**
	 * Deletes only when an account id above zero is found, and returns false otherwise.
	 */
	public final boolean removeAccount(EasProfile mspProfile) {
		boolean ret = false;
		long accountId = getAccountId(mspProfile);
		if(accountId > 0) {
			ret = exchangeAccountPolicy.deleteAccount(accountId);
			exchangeAccountPolicy.sendAccountsChangedBroadcast();
		}		
		return ret;
	}
	
	public final long getAccountId(EasProfile mspProfile) {
		long accountId;

		String email = mspProfile.getEmail();
		String username = email.substring(0, mspProfile.getEmail().indexOf("@"));

		accountId = exchangeAccountPolicy.getAccountId(
				mspProfile.getDomain(),
				username, 
				mspProfile.getHost());
		
		// If the short user name finds nothing, a second lookup uses the full email as the user.
		if(accountId == -1){
			accountId = exchangeAccountPolicy.getAccountId(
					mspProfile.getDomain(),
					mspProfile.getEmail(), 
					mspProfile.getHost());
		}
		
		return accountId;		
	}
}
