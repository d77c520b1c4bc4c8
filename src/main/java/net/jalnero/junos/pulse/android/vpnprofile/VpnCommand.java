/*
 * Holds the fields of one VPN profile command and checks them. The check turns the command name
 * into a numeric type, then applies that type's required-field rules. When a check fails it leaves
 * a VpnProfileService error code in result.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.text.TextUtils;

import net.jalnero.junos.pulse.android.util.FileLogger;

public final class VpnCommand 
{
	/**
	 * Stays 0 unless validation fails; then it holds the negative error code of the first failed
	 * check.
	 */
	public int result = 0;
	
	/**
	 * Is -1 until the name is mapped: add 1, delete 2, update 3, check 4, addToKeyStore 5,
	 * anything else 6.
	 */
	public int commandType = -1;
	public String commandName = null;
	public String connectionName = null;
	public String url = null;
	public String username = null;
	public String realm = null;
	public String role = null;
	public String certPath = null;
	public String certificate = null;
	public String privateKey = null;
	public String aliasName = null;
	public boolean forceUpdate = false;
	
	// Validate command
	private boolean validateCommand() {
		// A null or empty name fails before any mapping, so commandType stays -1.
		if (TextUtils.isEmpty(commandName)) {
			FileLogger.logDebug("commandName empty");
			result = VpnProfileService.ERROR_INVALID_PARAMS;
			return false;
		}
		
		if(commandName.equals("addVPNConnection")) {
			commandType = 1;
		}
		else if(commandName.equals("updateVPNConnection")) {
			commandType = 3;
		}
		else if(commandName.equals("checkVPNConnection")) {
			commandType = 4;
		}
		else if(commandName.equals("deleteVPNConnection")) {
			// The delete type is only set once the connection name is known
			if(TextUtils.isEmpty(connectionName)) {
				FileLogger.logDebug("connectionName empty");
				result = VpnProfileService.ERROR_INVALID_PARAMS;
				return false;
			}
			commandType = 2;
		}
		else if(commandName.equals("addToKeyStore")) {
			commandType = 5;
		}
		else {
			FileLogger.logDebug("Received unexpected command " + commandName);
			result = VpnProfileService.ERROR_NOT_ALLOWED;
			// Unknown names get type 6 and ERROR_NOT_ALLOWED, and they return before the switch
			// runs.
			commandType = 6;
			return false;
		}
		
		// Validate optional args based on the command name
		switch (commandType)
		{
		// Add and update share these rules. Name and url are required, and a key and a certificate
		// must be both present or both absent. For example, a certificate with no key gives
		// ERROR_KEY_CERT_MISSING.
		case 1:
			if(TextUtils.isEmpty(connectionName) || TextUtils.isEmpty(url)) {
				FileLogger.logDebug("connectionName or url empty");
				result = VpnProfileService.ERROR_INVALID_PARAMS;
				return false;
			}
			
			// Check that the key and cert args are in sync
			if ((TextUtils.isEmpty(privateKey) && !TextUtils.isEmpty(certificate)) ||
					(!TextUtils.isEmpty(privateKey) && TextUtils.isEmpty(certificate))) {
				FileLogger.logDebug("key or cert empty");
				result = VpnProfileService.ERROR_KEY_CERT_MISSING;
				return false;
			}
			break;
			
		case 3:
			if(TextUtils.isEmpty(connectionName) || TextUtils.isEmpty(url)) {
				FileLogger.logDebug("connectionName or url empty");
				result = VpnProfileService.ERROR_INVALID_PARAMS;
				return false;
			}
			
			// Check that the key and cert args are in sync
			if ((TextUtils.isEmpty(privateKey) && !TextUtils.isEmpty(certificate)) ||
					(!TextUtils.isEmpty(privateKey) && TextUtils.isEmpty(certificate))) {
				FileLogger.logDebug("key or cert empty");
				result = VpnProfileService.ERROR_KEY_CERT_MISSING;
				return false;
			}
			break;

		case 4:
			if(TextUtils.isEmpty(connectionName)) {
				FileLogger.logDebug("connectionName empty");
				result = VpnProfileService.ERROR_INVALID_PARAMS;
				return false;
			}
			break;

		// addToKeyStore requires no fields, so once its name has matched it passes.
		case 5:
			break;
		}
		return true;
	}
}
