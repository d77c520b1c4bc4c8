/*
 * Implements the service's command interface. addVPNConnection parses an XML batch with
 * CommandXmlParser and applies each VpnCommand in order against the profile database, the
 * preference store and the service's application state. Most other entry points pass their
 * argument to a VpnProfileService method and return its result. Every database step in the batch
 * runs under JunosDbAdapter.LOCK, with the adapter opened and closed around a single command.
 * Certificate and key material is kept base64 encoded in PreferenceStore under names hashed from
 * the caller package and the connection name, and deletion recomputes those names to remove the
 * entries.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.os.Build;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class CommandBinder extends VpnProfileStub 
	{
		/**
		 * Shared service supplying the database adapter, application state, caller package name
		 * and keystore helpers that every command here uses.
		 */
		final VpnProfileService service;
		
		CommandBinder(VpnProfileService service) {
			this.service = service;
		}

		/**
		 * Writes both values under the names computed in addVPNConnection. The same caller and
		 * connection name hash to the same names, so an update overwrites the earlier entries.
		 */
		private void storeCertAndKey(String certKeyName, String keyKeyName, VpnCommand command) {
			// store certificate in preference store
			PreferenceStore.putStringPref(certKeyName, command.certificate);

			// store private key in preference store
			PreferenceStore.putStringPref(keyKeyName, command.privateKey);

			// we are keeping base64 encoded key and certificates in PreferenceStore,
			// only their key names are logged
			AppLog.logDebug("doCommand SettingsUtil added key " + certKeyName);
			AppLog.logDebug("doCommand SettingsUtil added key " + keyKeyName);
		}

		@Override
		public final int addToKeyStore(String certPath) {
			return service.getStateImpl(certPath);
		}

		@Override
		public final int getVersion() {
			AppLog.logDebug("getVersion: returning 2");
			// Fixed interface version reported to callers; it does not depend on device or profile
			// state.
			return 2;
		}

		@Override
		public final int addVPNConnection(String xml) {

			// validate the caller
			if (!service.verifyCaller()) {
				// Rejected callers get -12 before any parsing, so nothing is read or written.
				return -12;
			}
    		
        	// Null or empty input becomes an empty string, so the parser and the length log never
        	// see null. An empty string then fails parsing and yields -10.
        	if (TextUtils.isEmpty(xml)) { xml = ""; } else { xml = xml.trim(); }

        	AppLog.logDebug("doCommand xml length=" + xml.length());
        	
        	int error = 0;
        	List commands = null;
        	CommandXmlParser params = new CommandXmlParser();
        	// Counts the commands that finished without error; it becomes the return value unless
        	// it stays at zero.
        	int result = 0;
        	if (params.parseXml(xml)) {
        		
        		commands = params.getCommands();
        		
        		Iterator it = commands.iterator();
        		VpnCommand command = null;
        		while (it.hasNext()) {
        			command = (VpnCommand) it.next();
        			
        			if (command != null) {

        				// stop if there was an error in parsing
        				if (command.result < 0) {
        					// A negative result was set by CommandXmlParser while it read or
        					// validated this command's fields, and it aborts the rest of the batch
        					// in the same way a runtime error does.
        					error = command.result;
        					break;
        				}
	    				
	    				String certKeyName = null;
	    				String keyKeyName = null;
	    				// Flag bits used below: 2 is always set, 4 marks a stored certificate and
	    				// key pair (6 = 2|4), and 8 marks a keystore alias (10 = 2|8). Delete
	    				// tests bit 4 and the addToKeyStore case tests bit 8.
	    				int flags = 2;
	    		  		// An inline certificate plus key wins over an alias when both are present;
	    		  		// the parser already rejects a command that carries only one of the two.
	    		  		if (!TextUtils.isEmpty(command.certificate) && !TextUtils.isEmpty(command.privateKey)) {
	    		  			flags = 6;
	    		  			
	    		  			// compute a unique certificate key name
	    		  			certKeyName = DeviceUtils.md5Hex(service.mCallerPkgName + ":" + command.connectionName + ":cert");
	    	    	
	    		  			// compute a unique private key key name
	    		  			keyKeyName = DeviceUtils.md5Hex(service.mCallerPkgName + ":" + command.connectionName + ":key");
	    	    	
	    		  			// certificate and private key are stored once the command has been validated
	    		  										
	    		  		} else if (!TextUtils.isEmpty(command.aliasName)) {
	    		  			
	    		  		  	// copy the key name in certKeyName
	    		  			certKeyName = command.aliasName;
	    		  			
	    		  			// Here certKeyName holds the alias text itself rather than a hash, and
	    		  			// no key name is set.
	    		  			flags = 10;		    		  			
	    		  		}	    		  
	    		  	
	    		  		// add https to urls which have neither http nor https
	    		  		if(command.url!=null && !command.url.equalsIgnoreCase("")) {
	    		  			// Only a URL lacking both prefixes is changed, and then it is
	    		  			// lowercased in full: "Vpn.Host/Path" becomes the intranet_https
	    		  			// string followed by "vpn.host/path". A URL already starting with
	    		  			// either prefix, in any case, keeps its original text.
	    		  			String lowercaseUrl = command.url.toLowerCase();
	    		  			String httpsStr = service.getString(R.string.intranet_https);
	    		  			String httpStr = service.getString(R.string.intranet_http);
	    		  			if(!lowercaseUrl.startsWith(httpsStr) && !lowercaseUrl.startsWith(httpStr))
	    		  				command.url = httpsStr + lowercaseUrl;
	    				
	    		  		}
	    		  	    		  		
	    				// The lock serialises database use with other holders of
	    				// JunosDbAdapter.LOCK; the adapter is opened per command and closed in
	    				// finally even when a case throws.
	    				synchronized(JunosDbAdapter.LOCK) {	    					
	    					long connectionId = -1;
	    					service.mDbAdapter.open();
	    		
	    					try {
	    						switch(command.commandType) {
	    		
	    							case 1: // addVPNConnection
	    	
	        							// This lookup passes null rather than the caller package,
	        							// unlike update, check and delete, which pass
	        							// mCallerPkgName.
	        							connectionId = service.mDbAdapter.findProfileId(command.connectionName, null);
	        							if (connectionId >= 0) { // already exists?
	        								AppLog.logDebug("doCommand profile already exists");

	        								// An existing name is an error (-9) rather than an
	        								// overwrite.
	        								error = -9;
	        								break;
	        							}
	        							
	    								// disallow aliasName before API level 14
	        							if (!TextUtils.isEmpty(command.certPath) && Build.VERSION.SDK_INT < 14) {
	            							AppLog.logDebug("doCommand aliasName not supported");

	            							error = -11;
	            							break;
	    								}
	        							    							
	    								// disallow cert/key and aliasName coexist
	        							if (!TextUtils.isEmpty(command.certPath) && (!TextUtils.isEmpty(command.privateKey) || !TextUtils.isEmpty(command.certificate))) {
	            							AppLog.logDebug("doCommand cert/key cannot coexist with aliasName");

	            							error = -3; 
	            							break;
	    								}    							
	        							
	        							// The keystore is consulted only when an alias name was
	        							// supplied; an empty certPath skips this check.
	        							if (!TextUtils.isEmpty(command.certPath) && !service.aliasExists2(command.certPath)) {
	            							AppLog.logDebug("doCommand aliasName not found in the keystore: " + command.certPath);

	        								error = -14;
	        								break;
	        							}

	    								// Key material is written only after every check above has
	    								// passed, so a rejected add leaves the preference store
	    								// untouched.
	    								if (flags == 6) {
	    									storeCertAndKey(certKeyName, keyKeyName, command);
	    								}
	    								connectionId = service.mDbAdapter.insertProfile(command.connectionName, command.url, 
	    										command.username, command.realm, command.role,
	    										certKeyName, keyKeyName, flags, 
	    										null, null, service.mCallerPkgName, command.certPath);
	    								if(connectionId >= 0) {
	            	        				service.mDbAdapter.syncProfilesToApp();
	            	        				
	            	         	       // The new profile becomes the start profile when
	            	         	       // makeDefault was set or when getLastUpdate reports -1.
	            	         	       if (command.forceUpdate || service.mApplication.getLastUpdate() == -1) {
	            	                       service.mApplication.setStartTime(connectionId);
	            	        		   }
	            	        		} else {
	            	        			AppLog.logDebug("doCommand profile add failed");
	    		
	            	        			error = -7;
	            	        		}
	    								
	    								break;
	    								    								
	    							case 3: // updateVPNConnection

	    								// Update, check and delete look up the name within the
	    								// caller's package only, so a profile owned by another
	    								// package yields -8.
	    								connectionId = service.mDbAdapter.findProfileId(command.connectionName, service.mCallerPkgName);
	        							if (connectionId < 0) { 
	        								AppLog.logDebug("doCommand profile not found");

	        								error = -8;
	        								break;
	        							}
	        							
	    								if(!TextUtils.isEmpty(command.certPath) &&
	        								   !service.aliasExists2(command.certPath)) {
	            							AppLog.logDebug("doCommand aliasName not found in the keystore: " + command.certPath);

	        								error = -14;
	        								break;
	        							}

	    								if (flags == 6) {
	    									storeCertAndKey(certKeyName, keyKeyName, command);
	    								}

	    								// update in database
	    								if(service.mDbAdapter.updateProfile(connectionId, command.connectionName, command.url,
	    										command.username, command.realm, command.role, certKeyName, keyKeyName, 
	        									flags, null, service.mCallerPkgName, command.certPath)) {
	    									
	    									// update in data structure of current application
	            	        				service.mApplication.saveSession(connectionId, command.connectionName, command.url, command.username, 
		    										command.realm, command.role, certKeyName, keyKeyName, flags, 
		    										null, service.mCallerPkgName, command.certPath);
	    									
	            	         	       // Unlike add, update changes the start profile only when
	            	         	       // makeDefault is set; getLastUpdate is not consulted.
	            	         	       if (command.forceUpdate == true) {
	            	                       // make it the default connection
	            	                       service.mApplication.setStartTime(connectionId);
	            	        		   }
	            	        		} else {
	            	        			AppLog.logDebug("doCommand profile update failed");
	    		
	            	        			error = -6;
	            	        		}

	    								break;
	    								
	    							case 4: // checkVPNConnection

	    								connectionId = service.mDbAdapter.findProfileId(command.connectionName, service.mCallerPkgName);
	        							if (connectionId < 0) { 
	        								AppLog.logDebug("doCommand profile not found");

	    									error = -8;
	    									break;
	        							}
	        							
	    								// check parameters of a connection
	        							error = service.checkProfile(connectionId, command.url, command.username, 
	        									command.realm, command.role, certKeyName, keyKeyName, command.certPath);
	        											
	    								// checkProfile's value is already stored in error, so any
	    								// non-zero value ends the batch and this command is not
	    								// counted.
	    								break;
	    								
	    							case 2: // deleteVPNConnection

	    								connectionId = service.mDbAdapter.findProfileId(command.connectionName, service.mCallerPkgName);
	        							if (connectionId < 0) { 
	        								AppLog.logDebug("doCommand profile not found");

	        								error = -8;
	        								break;
	        							}
	        							
	    								// before deleting a connection, remove its stored certificate and key, if any

	        							VpnProfile profile = service.mApplication.getProfile(connectionId);
	        							if(profile!=null) {
	        								// In this class bit 4 is set only for profiles written
	        								// with an inline certificate and key. The names are
	        								// recomputed from the profile's display name, so they
	        								// match the stored entries only when that name equals
	        								// the connectionName used when they were written.
	        								if((profile.getFlags()&4)!=0) {
	        	            					String certKey = DeviceUtils.md5Hex(service.mCallerPkgName + ":" + profile.getDisplayName() + ":cert");
	        									PreferenceStore.removePref(certKey);
	        									AppLog.logDebug("doCommand SettingsUtil deleted key " + certKey);        									
	        	            					String keyKey = DeviceUtils.md5Hex(service.mCallerPkgName + ":" + profile.getDisplayName() + ":key");
	        	    							PreferenceStore.removePref(keyKey);        									
	        									AppLog.logDebug("doCommand SettingsUtil deleted key " + keyKey);        									
	        								}
	        								
	 								}

	        							// delete the connection from the database
	    								boolean rc = service.mDbAdapter.deleteProfile(connectionId);
	    											
	    								if(rc) {
	    								   // After a successful delete, setLastActive receives the
	    								   // removed id.
	    								   service.mApplication.setLastActive(connectionId);
	    								} else {
	        								AppLog.logDebug("doCommand profile delete failed");

	    									error = -5;
	    								}
	    																	
	    								break;
	    								
	     							case 5: // addToKeyStore

	     								// disallow addToKeyStore before API level 14
	        							if (Build.VERSION.SDK_INT < 14) {
	            							AppLog.logDebug("doCommand addToKeyStore not supported");

	            							error = -11;
	            							break;
	    								}
	        							
	     								// add the certificate in the system key store
	    				  		  		if ((flags&8)!=0 && !TextUtils.isEmpty(certKeyName)) {
	    				  		  					if(!service.installPkcs12(certKeyName, command.certPath)) {

	    				  		  						error = -1;
	    				  		  						break;
	    				  		  					}
	    				  		  			} else {
		    		        	                AppLog.logError2("cert path empty for ADD_TO_KEY_STORE");
	        	                
	    	        	                        error = -4;
	    	        	                        break;
	    				  		  			}
	    				  		  		
	    				  		  		break;
	    								
	    							default:
	       		                AppLog.logError2("commandId unexpected: " + command.commandType);

	       		                error = -2;
	       		                break;
	    								
	    						}
	    					} catch (Exception e) {

	    						AppLog.logDebug("doCommand exception " + e);
	    						// A case that already set an error keeps its own code; otherwise
	    						// an exception maps to -1.
	    						if (error == 0) error = -1;
	
	    					} finally {
	        					service.mDbAdapter.close();
	    					}
	    				}
	    				
	    				// The first failing command ends the batch, and the commands before it
	    				// keep their effects.
	    				if (error != 0) {
	    					break;
	    				}

	    				result++;
        			}
        		}
  		
        	}
        	else {
	        	AppLog.logDebug("doCommand processXML returned an error");
	        	
	        	error = -10;
	        	result = 0;
        	}
        	
        	// if no command was processed, return the error code
        	if (result <= 0) {
        		// A batch with at least one success returns the success count even if a later
        		// command failed. For three commands where the second gets -8, the loop stops with
        		// result 1 and 1 is returned. The error code is returned only when nothing
        		// succeeded, and an error-free empty batch returns 0.
        		result = error;
        	}
        	
        	AppLog.logDebug("doCommand returning " + result);

        	return result;
		}

		/**
		 * This method and the ones below pass their argument to the service method shown and
		 * return its result unchanged, with no caller check in this class.
		 */
		@Override
		public final int checkCertificate(String xml) {
			return service.removeConnectionImpl(xml);
		}

		@Override
		public final int checkVPNConnection(String xml) {
			return service.startConnectionImpl(xml);
		}

		@Override
		public final int deleteVPNConnection(String xml) {
			return service.stopConnectionImpl(xml);
		}

		@Override
		public final String getCertificateInfo(String xml) {
			return service.getConnectionImpl(xml);
		}

		@Override
		public final String getProfileInfo(String xml) {
			return service.getErrorStringImpl(xml);
		}

		@Override
		public final int updateVPNConnection(String xml) {
			return service.createConnectionImpl(xml);
		}

		@Override
		public final List getVPNConnections() {
			
			// Unverified callers get null rather than an empty list.
			if (!service.verifyCaller()) {
				return null;
			}
			
			List errorConfig = new Vector();
			
			// get the config
			List cfg = service.mApplication.getHistory();
	
			if (cfg != null) {
		        for (int i = 0; i < cfg.size(); ++i) {
		            VpnProfile p = (VpnProfile) cfg.get(i);
					// Only the display names of profiles whose isFlag16 is true are returned; a
					// null history gives an empty list.
					if(p.isFlag16()) {
						errorConfig.add(p.getDisplayName());
					}
		        }
			}

		    AppLog.logDebug("getAllConnections: size=" + errorConfig.size());
		    
			return errorConfig;
		}
	}
