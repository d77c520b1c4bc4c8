/*
 * Bound service that hands every client one CommandBinder. It also defines numeric result codes
 * and three helpers: comparing request fields with a stored profile, looking up a KeyChain alias,
 * and launching the system PKCS#12 install screen. Profiles come from mApplication, inherited from
 * the superclass. Success codes are positive and error codes negative, and checkProfile returns 0
 * on a full match.
 */
package net.jalnero.junos.pulse.android.vpnprofile;

import android.content.Intent;
import android.os.IBinder;
import android.security.KeyChain;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;

public class VpnProfileService extends VpnSamsungKnoxService 
{
	public static String TAG = "VpnProfile";
	
	private static final int TYPE_CERT = 2;
	
    /**
     * Positive codes report which operation succeeded.
     */
    public static final int RESULT_OK_ADD        = 1;
    public static final int RESULT_OK_DELETE     = 2;
    public static final int RESULT_OK_UPDATE     = 3;
    public static final int RESULT_OK_CHECK      = 4;
    public static final int RESULT_OK_LIST       = 5;
    public static final int RESULT_OK_KEYSTORE   = 6;
    
	/**
	 * Negative codes name the failure; VpnCommand stores ERROR_INVALID_PARAMS, ERROR_NOT_ALLOWED
	 * and ERROR_KEY_CERT_MISSING in its result.
	 */
	public static final int ERROR_GENERIC            = -1;
	public static final int ERROR_NOT_ALLOWED        = -2;
	public static final int ERROR_INVALID_STATE      = -3;
	public static final int ERROR_KEY_CERT_MISSING   = -4;
	public static final int ERROR_CERT_INSTALL       = -5;
	public static final int ERROR_IO                 = -6;
	public static final int ERROR_NETWORK            = -7;
	public static final int ERROR_PROFILE_NOT_FOUND  = -8;
    public static final int ERROR_TIMEOUT            = -9;
	public static final int ERROR_AUTH_FAILED        = -10;
	public static final int ERROR_SERVER             = -11;
	public static final int ERROR_BUSY               = -12;
	public static final int ERROR_PERMISSION         = -13;
    public static final int ERROR_UNSUPPORTED        = -14;
    public static final int ERROR_CONNECTION_EXISTS  = -15;
    public static final int ERROR_CONNECTION_MISSING = -16;
    public static final int ERROR_ALIAS_MISSING      = -17;
    public static final int ERROR_INVALID_PARAMS     = -18;
    public static final int ERROR_URL_MISMATCH       = -19;
    public static final int ERROR_USERNAME_MISMATCH  = -20;
    public static final int ERROR_REALM_MISMATCH     = -21;
    public static final int ERROR_ROLE_MISMATCH      = -22;
    public static final int ERROR_CERT_PATH_MISMATCH = -23;
    public static final int ERROR_KEY_PATH_MISMATCH  = -24;
    public static final int ERROR_ALIAS_MISMATCH     = -25;
    
	/**
	 * Compares each non-empty argument with the stored profile and returns the code of the first
	 * mismatch, in argument order, or 0 when every given value matches. A null or empty argument
	 * is skipped, so a call with only url set checks just the url. Returns ERROR_PROFILE_NOT_FOUND
	 * when mApplication has no profile for the id.
	 */
	int checkProfile(long profid, String url, String username,
			String realm, String role, String certPath, String keyPath, String alias) {
		int result = 0;

		VpnProfile profile = mApplication.getProfile(profid);
		if (profile == null) {
			return ERROR_PROFILE_NOT_FOUND;
		}

		if (!TextUtils.isEmpty(url)) {
			// equals reports a mismatch when the stored value is null.
			if (!url.equals(profile.getUrl())) {
				FileLogger.logDebug("checkProfile: url mismatch: " + url
						+ " vs " + profile.getUrl());
				return ERROR_URL_MISMATCH;
			}
		}
		if (!TextUtils.isEmpty(username)) {
			if (!username.equals(profile.getUsername())) {
				FileLogger.logDebug("checkProfile: username mismatch: "
						+ username + " vs " + profile.getUsername());
				return ERROR_USERNAME_MISMATCH;
			}
		}
		if (!TextUtils.isEmpty(realm)) {
			if (!realm.equals(profile.getRealm())) {
				FileLogger.logDebug("checkProfile: realm mismatch: " + realm
						+ " vs " + profile.getRealm());
				return ERROR_REALM_MISMATCH;
			}
		}
		if (!TextUtils.isEmpty(role)) {
			if (!role.equals(profile.getRole())) {
				FileLogger.logDebug("checkProfile: role mismatch: " + role
						+ " vs " + profile.getRole());
				return ERROR_ROLE_MISMATCH;
			}
		}
		// certPath is compared with the profile's token, keyPath with its password, and alias with
		// its host.
		if (!TextUtils.isEmpty(certPath)) {
			if (!certPath.equals(profile.getToken())) {
				FileLogger.logDebug("checkProfile: certPath mismatch: "
						+ certPath + " vs " + profile.getToken());
				return ERROR_CERT_PATH_MISMATCH;
			}
		}
		if (!TextUtils.isEmpty(keyPath)) {
			if (!keyPath.equals(profile.getPassword())) {
				FileLogger.logDebug("checkProfile: keyPath mismatch: " + keyPath
						+ " vs " + profile.getPassword());
				return ERROR_KEY_PATH_MISMATCH;
			}
		}
		if (!TextUtils.isEmpty(alias)) {
			if (!alias.equals(profile.getHost())) {
				FileLogger.logDebug("checkProfile: aliasName mismatch: " + alias
						+ " vs " + profile.getHost());
				return ERROR_ALIAS_MISMATCH;
			}
		}

		FileLogger.logDebug("checkProfile: match found for all parameters!!!");

		return result;
	}

	// An alias exists when the KeyChain holds both a certificate chain and a private key for it.
	final boolean aliasExists2(String aliasName) {

		boolean result = true;

		// Any exception from either KeyChain call is logged and reported as false rather than
		// thrown.
		try {

			X509Certificate[] certs = KeyChain
					.getCertificateChain(mApplication, aliasName);
			PrivateKey key = KeyChain.getPrivateKey(mApplication, aliasName);

			// A null or empty chain counts as absent, and so does a chain with no private key.
			if (certs == null || certs.length <= 0 || key == null) {
				FileLogger.logDebug("Alias does not exist: " + aliasName);
				result = false;
			}
		} catch (Exception e) {
			FileLogger.logDebug("aliasExists Exception: " + e);
			result = false;
		}

		return result;

	}
    
	/**
	 * Reads the file at pfxPath into memory and passes it to the system credential installer
	 * through KeyChain's install intent, with aliasName as the suggested name when one is given.
	 * Returns false only when reading fails. True means only that the install screen was started;
	 * the key is not yet in KeyChain when this returns.
	 */
	final boolean installPkcs12(String aliasName, String pfxPath) {
		
		byte[] byte_data;
		File pfx_file;
		FileInputStream pfx_stream;
		int pfx_file_length;
		Intent install_intent; 
		final String extra_key_pkcs12 = "PKCS12";
		final String extra_key_name = "name";
		
		pfx_file = new File(pfxPath);
		// The buffer is sized from the file length. A missing file gives length 0, then fails to
		// open, so the method returns false.
		pfx_file_length = (int) pfx_file.length();
		byte_data = new byte[pfx_file_length];
		
		try {
			pfx_stream = new FileInputStream(pfx_file);
			pfx_stream.read(byte_data);
			pfx_stream.close();
		} catch (IOException e) {
			return false;
		}
	
		install_intent = KeyChain.createInstallIntent(); 
		// NEW_TASK is needed because a Service, not an Activity, starts the screen.
		install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		install_intent.putExtra(extra_key_pkcs12, byte_data);
		if(!TextUtils.isEmpty(aliasName)) {
			install_intent.putExtra(extra_key_name, aliasName);
		}
	
		this.startActivity(install_intent); 
		return true;
	}

	/**
	 * A single binder, built with this service, is returned to every bind.
	 */
	private final VpnProfileStub mBinder = new CommandBinder(this);

    @Override
    public IBinder onBind(Intent intent) {
    	FileLogger.logDebug("onBind");
    	return mBinder;
    }

    @Override
    public void onCreate() {
    	FileLogger.logDebug("onCreate");
        super.onCreate();
    }
}
