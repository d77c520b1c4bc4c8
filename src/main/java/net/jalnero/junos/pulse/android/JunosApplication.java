/*
 * Serves as the process-wide application object: onCreate builds the profile list, bookmark
 * vector, log entry, connection state store and VPN service connection, loads static feature flags
 * from resources and publishes itself for getInstance. getBookmarkSource creates the Session and
 * registers this object as its listener; most getters read that session's parameters and fall back
 * to defaults when there is none. stopService assembles host, session cookies and a certificate
 * hash and asks the VPN service connection to start a tunnel. refresh, run on disconnect or a
 * failed connect, drops the session, wipes cookie preferences and web cookies and stops the
 * tunnel.
 */
package net.jalnero.junos.pulse.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.http.SSLUtilities;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.KeyManager;

import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse.android.database.LogEntry;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.session.SessionListener;
import net.jalnero.junos.pulse.android.util.AppInitializer;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.countdown.CountdownTimer;
import net.jalnero.junos.pulse.android.vpn.SessionInfo;
import net.jalnero.junos.pulse.android.vpn.VpnServiceConnection;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/*
 * This is the main application class. It loads the feature flags and holds
 * the session and VPN state. The instance is kept as a singleton.
 */
public class JunosApplication extends Application implements VpnAppState,
		SessionListener {
	/**
	 * Used for logging.
	 */
	private static final String TAG = "JunosApplication";

	/**
	 * Key of the active profile in the preferences.
	 */
	private static final String ACTIVE_PROFILE_KEY = "active_profile";

	/**
	 * Name of the private preferences file that holds the active profile id under
	 * ACTIVE_PROFILE_KEY; setStartTime writes it and setHistory reads it.
	 */
	public static final String PROFILE_PREFS_NAME = "Profile Preferences";
	public static final String KEY_NAME = "name";
	public static final String KEY_PER_APP_VPN = "per_app_vpn";
	public static final String KEY_FORCE_FIPS = "force_fips";
	public static final String KEY_THIRD_PARTY_VPN = "third_party_vpn";
	public static final String KEY_CALLER_PKG_NAME = "caller_pkg_name";
	public static final String KEY_HOST_CHECKER = "host_checker";
	public static final String KEY_START_TIME = "start_time";
	public static final String KEY_CONNECTION = "connection";
	public static final String KEY_COOKIES = "cookies";
	/**
	 * Name of the preferences file that refresh blanks, and that stopService reads KEY_COOKIES
	 * from when the session holds no DSID cookie.
	 */
	public static final String COOKIE_PREFS_NAME = "Cookie Preferences";
	public static final String KEY_REAL_URL = "real_url";
	public static final String KEY_MENU_ENABLED = "MENU_ENABLED";
	/**
	 * These static flags keep the defaults below until loadFeatureFlags overwrites them from
	 * boolean resources during onCreate; being static, they are shared across the whole process.
	 */
	public static boolean USE_INTRANET = true;
	public static boolean USE_EMAIL = true;
	public static boolean USE_SERVER = true;
	public static boolean USE_SECURITY = true;
	public static boolean USE_STATUS = true;
	public static boolean USE_EULA = false;
	public static boolean USE_PROFILES = true;
	public static boolean USE_SIGNIN = true;
	public static boolean USE_SIGNOUT = true;
	public static boolean USE_PROFILES_SPINNER = true;

	/**
	 * Instance of the application.
	 */
	private static JunosApplication instance = null;

	/**
	 * Indicates that a redirect page has been seen in this session.
	 */
	private boolean redirectSeen;

	/**
	 * Indicates if the host URL is set.
	 */
	private boolean startUrlSet;

	/**
	 * Holds the current URL.
	 */
	private String hostUrl;

	/**
	 * The recent tunnels.
	 */
	private Vector recentConnections;

	/**
	 * The list of profiles.
	 */
	private List profiles;

	/**
	 * Keeps track of the active profile.
	 */
	private long activeProfileId;

	/**
	 * Created in onCreate with this application as its argument, and returned by getSettings.
	 */
	private LogEntry statusMonitor;

	/**
	 * Created in onCreate. refresh and hasPermission dereference it, so both rely on onCreate
	 * having run first.
	 */
	private ConnectionStateStore connectionState;

	private final SecurityControl securityControl = new SecurityControl();

	/**
	 * Monitor of the VPN connection created.
	 */
	private VpnServiceConnection vpnManager;

	/**
	 * Starts true and is set false only by clearState; isReady reports it.
	 */
	private boolean connectionEnabled;

	/**
	 * Set by setRealm, returned by getHostname, compared with the URL in hasPermission and passed
	 * as the fourth startVpn argument; refresh sets it to null.
	 */
	private String clientCert;

	/**
	 * Set by setRemembered, reported by isSecured and passed to startVpn; refresh resets it to
	 * false.
	 */
	private boolean perAppVpn;

	/**
	 * Set by setDebug and reported by isLocked. While a session exists, a true value makes
	 * isRunning report FIPS mode.
	 */
	private boolean forceFips;

	/**
	 * Set by setSsl, reported by isEnabled and reset to false by refresh.
	 */
	private boolean thirdPartyVpn;

	ArrayList pendingItems;

	/**
	 * The key manager required to set up SSL connection.
	 */
	private KeyManager[] keyManagers;

	/**
	 * Set by setConnected, reported by isSynchronizing and cleared by refresh.
	 */
	private boolean vpnLaunched;

	/**
	 * Set by setUserName and returned by getUserName2; this is separate from the session's own
	 * user name, which getUserNameValue returns.
	 */
	private String userName;

	/**
	 * Passed as the second argument when getBookmarkSource creates a Session; setUserAgent sets it
	 * and getSessionId returns it.
	 */
	private String sessionSource;

	/**
	 * The current session, or null. Most getters fall back to an empty string, null, false or zero
	 * while it is null.
	 */
	private net.jalnero.junos.pulse.android.session.Session session;

	/**
	 * Default constructor.
	 */
	public JunosApplication() {
		// Only plain fields are set here. Resources, preferences and collaborators are not usable
		// until onCreate, which builds the collections and services.
		redirectSeen = false;

		// Disabled by default.
		startUrlSet = false;
		hostUrl = null;

		/*
		 * No profiles available by default.
		 */
		activeProfileId = -1;

		/*
		 * Enabled by default.
		 */
		connectionEnabled = true;

		hostUrl = null;
		keyManagers = null;
		clientCert = null;
		perAppVpn = false;
		forceFips = false;
		thirdPartyVpn = false;
		userName = "";
		sessionSource = "";

		session = null;
		vpnStatusInfo = null;
		// Launching stays permitted until setAutoConnect passes false.
		vpnAllowed = true;
	}

	/**
	 * Returns the instance of the application.
	 * 
	 * @return the instance
	 */
	public static JunosApplication getInstance() {
		// Null until onCreate assigns it.
		return instance;
	}

	private String getSessionHostName() {
		return (session != null) ? session.resolveHost()
				: "";
	}

	private String getCertHash() {
		return (session != null) ? session.getSessionParameters()
				.getCertHashStr() : null;
	}

	private String getCertSha256Hash() {
		return (session != null) ? session.getSessionParameters()
				.getCertSHA256HashStr() : null;
	}

	/**
	 * Reads each feature flag from its boolean resource. It is called from onCreate, after
	 * resources are available.
	 */
	private void loadFeatureFlags() {
		Resources res = getResources();
		USE_SERVER = res.getBoolean(R.bool.use_server);
		USE_EMAIL = res.getBoolean(R.bool.use_email);
		USE_INTRANET = res.getBoolean(R.bool.use_intranet);
		USE_STATUS = res.getBoolean(R.bool.use_status);
		USE_SECURITY = res.getBoolean(R.bool.use_security);
		USE_EULA = res.getBoolean(R.bool.use_eula);
		USE_PROFILES = res.getBoolean(R.bool.use_profiles);
		USE_SIGNIN = res.getBoolean(R.bool.use_signin);
		USE_SIGNOUT = res.getBoolean(R.bool.use_signout);
		USE_PROFILES_SPINNER = res.getBoolean(R.bool.use_profiles_spinner);
	}

	private void releaseSession() {
		AppLog.logDebug("clearSession");
		if (session != null) {
			PreferenceStore.setVpnSessionActive(false);
			session.removeListener(this);
		}
		session = null;
	}

	/**
	 * Formats a 32-bit value with its most significant byte as the first octet. For example,
	 * 0xC0A80001 gives 192.168.0.1. Even for negative ints, the shift followed by the 255 mask
	 * keeps each octet within 0 to 255.
	 */
	private static String intToIp(int i) {
		return "" + ((i >> 24) & 255) + '.' + ((i >> 16) & 255) + '.'
				+ ((i >> 8) & 255) + '.' + (i & 255);
	}

	@Override
	public final void stopService() {
		// Tries to launch the tunnel. If launching is disallowed, it sets status 4. Otherwise it
		// builds a cookie string, picks a certificate hash and calls startVpn.
		boolean vpnSessionEstablished = false;
		String session_cookie = "";

		// vpnAllowed is toggled by setAutoConnect.
		if (!vpnAllowed) {
			AppLog.logInfo("VPN is not allowed on this system");
			net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService
					.setVpnStatus(4);
		} else {
			// getRealm returns the session host, or an empty string when there is no session.
			String host = getRealm();
			String[] cookies = null;
			String hashSHA256 = null;
			String hashMD5 = null;

			/* Try to get the cookie present in the Session class first */
			if (session != null) {
				cookies = session.getCookies();
			}
			// Keeps only DSID and SMSESSION cookies, each followed by "; ". For example, cookies
			// "DSID=a", "x=1" and "SMSESSION=b" give "DSID=a; SMSESSION=b; ", which the trim below
			// turns into "DSID=a; SMSESSION=b;". Only a DSID cookie marks the session as
			// established.
			if (cookies != null) {
				for (int i = 0; i < cookies.length; i++) {
					/* DSID session */
					if (cookies[i].trim().startsWith("DSID")) {
						vpnSessionEstablished = true;
						session_cookie = session_cookie + cookies[i] + "; ";
					} else if (cookies[i].trim().startsWith("SMSESSION")) {
						session_cookie = session_cookie + cookies[i] + "; ";
					}
				}
			}

			/*
			 * If cookie is not present in Session class try to get from the
			 * saved one.
			 */
			if (vpnSessionEstablished == true) {
				// Without a DSID cookie, any SMSESSION cookies collected above are discarded, and
				// the saved cookie preference, or an empty string, is used instead.
				session_cookie = session_cookie.trim();
			} else {
				session_cookie = getSharedPreferences(COOKIE_PREFS_NAME,
						Context.MODE_PRIVATE).getString(KEY_COOKIES, "");
			}

			// A SHA-256 hash is sought only in FIPS mode: first from the session parameters, then
			// from the SSLUtilities session thumbprint.
			if (isRunning()) {
				String hash = null;
				if (session != null)
					hash = session.getSessionParameters()
							.getCertSHA256HashStr();
				if (TextUtils.isEmpty(hash)) {
					hash = SSLUtilities
							.getSessionX509ThumbPrint_SHA256();
				}
				hashSHA256 = hash;
			}
			// Outside FIPS mode, or when no SHA-256 hash was found, the session's cert hash or the
			// SSLUtilities MD5 thumbprint is used. Otherwise the SHA-256 value is carried in
			// hashMD5, which is the value startVpn receives.
			if (TextUtils.isEmpty(hashSHA256)) {
				if (session != null)
					hashMD5 = session.getSessionParameters().getCertHashStr();
				/* if hash is not available string will be set to null */
				if (TextUtils.isEmpty(hashMD5)) {
					hashMD5 = SSLUtilities
							.getSessionX509ThumbPrint_MD5();
				}
			} else {
				hashMD5 = hashSHA256;
			}

			// The launch is abandoned with status 4 when the host, cookie or hash is missing. An
			// empty cookie string passes this check.
			if (session_cookie == null || host == null
					|| TextUtils.isEmpty(hashMD5)) {
				getPackageName();
				AppLog.logWarn("Unable to launch VPN: host, cookie and/or "
						+ "cert_hash not set");
				net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService
						.setVpnStatus(4);
				return;
			}
			// Passes the host, cookies, hash, the clientCert field, the FIPS state from isRunning
			// and the per-app flag.
			vpnManager.startVpn(host, session_cookie, hashMD5, clientCert,
					isRunning(), perAppVpn);
		}
	}

	@Override
	public final void startService() {
		// Stops the tunnel and removes notification 574136, the same id that refresh removes,
		// without clearing any session state.
		vpnManager.stopVpn();
		NotificationHelper.removePulseNotification(this.getApplicationContext(),
				574136);
	}

	@Override
	public final boolean isConnected() {
		// Returns true unconditionally; the stored connection state is available through
		// getConfig.
		return true;
	}

	@Override
	public final boolean isSuspended() {
		// Reflects the session's VPN-enabled parameter, and is false when there is no session.
		return (session != null) ? session.getSessionParameters()
				.getVPNEnabled() : false;
	}

	@Override
	public final boolean isRunning() {
		// Reports FIPS mode. It is true when forceFips is set, or when the session has both the
		// FIPS flag and the VPN FIPS enforcement flag. With no session it is false, even if
		// forceFips is set.
		boolean fipsForce = false;

		if (session != null) {
			boolean fipsFlag = session.getSessionParameters().getFipsEnabled();
			boolean vpnFipsFalg = session.getSessionParameters()
					.getVpnFipsEnforce();

			if (forceFips || (fipsFlag && vpnFipsFalg)) {
				fipsForce = true;
			}
		}

		return fipsForce;
	}

	@Override
	public final boolean isSecured() {
		return perAppVpn;
	}

	@Override
	public final boolean isLocked() {
		return forceFips;
	}

	@Override
	public final boolean isEnabled() {
		return thirdPartyVpn;
	}

	@Override
	public final String getUserName2() {
		return userName;
	}

	@Override
	public final String getMessage(int message) {
		// Maps a state index to display text: 0 and 2 give connecting, 1 and 3 give connected (the
		// FIPS variant when isRunning), 4 gives reconnecting, 5 and 6 give disconnecting, 7 gives
		// disconnected, 8 gives "Error" and 9 gives "Exit". Every call loads all of these strings.
		String[] stathname = new String[] {
				getResources().getString(R.string.vpnconnecting),
				getResources().getString(
						isRunning() ? R.string.vpnconnected_fips
								: R.string.vpnconnected),
				getResources().getString(R.string.vpnconnecting),
				getResources().getString(
						isRunning() ? R.string.vpnconnected_fips
								: R.string.vpnconnected),
				getResources().getString(R.string.vpnreconnecting),
				getResources().getString(R.string.vpndisconnecting),
				getResources().getString(R.string.vpndisconnecting),
				getResources().getString(R.string.vpndisconnected),
				"Error",
				"Exit"
				};
		// An index of 10 or more gives an empty string. A negative index is not checked, so the
		// array access throws ArrayIndexOutOfBoundsException.
		return ((message < stathname.length) ? new String(stathname[message]) : "");
	}

	@Override
	public final VpnProfile getProfile(long theHistoryId) {
		// A linear search by id that returns the first match, or null, including when the list is
		// empty. profiles is set in onCreate and may be replaced by setHistory; a null list would
		// throw here.
		VpnProfile theProfile = null;

		/*
		 * Iterate through the list of profiles and return the profile.
		 */
		Iterator anIterator = profiles.iterator();
		VpnProfile aProfile = null;
		while (anIterator.hasNext()) {
			aProfile = (VpnProfile) anIterator.next();

			/*
			 * Return match if found.
			 */
			if (aProfile.getId() == theHistoryId) {
				theProfile = aProfile;
				break;
			}
		}

		return theProfile;
	}

	@Override
	public final void saveSession(long theHistoryId, String theName,
			String theUrl, String theUserName, String theRealm,
			String theRole, String theAcccesTokenValue,
			String theHostHeaderValue, int theFlag, String theDnsServers,
			String theHostname, String theDnsProxy) {
		if (!TextUtils.isEmpty(theUserName) && theUserName.contains("\\")
				&& !theUserName.contains("\\\\")) {
			theUserName = theUserName.replace("\\", "\\\\");
		}
		// Modify it to update any existing profile.
		VpnProfile aProfile = getProfile(theHistoryId);
		// Only an existing profile is updated. An unknown id does nothing, and no profile is
		// created.
		if (aProfile != null) {
			aProfile.setDisplayName(theName);
			aProfile.setUrl(theUrl);
			aProfile.setUsername(theUserName);
			aProfile.setRealm(theRealm);
			aProfile.setRole(theRole);
			aProfile.setToken(theAcccesTokenValue);
			// The host header value is stored through setPassword, theHostname through setSecret
			// and theDnsProxy through setHost.
			aProfile.setPassword(theHostHeaderValue);
			// Set flag 4 when both the access token and the host header
			// value are 32 characters long and contain no '/'.
			if (((theFlag & 4) == 0)
					&& !TextUtils.isEmpty(theAcccesTokenValue)
					&& !theAcccesTokenValue.contains("/")
					&& theAcccesTokenValue.length() == 32
					&& !TextUtils.isEmpty(theHostHeaderValue)
					&& !theHostHeaderValue.contains("/")
					&& theHostHeaderValue.length() == 32) {
				// For example, two 32-character values without "/" turn flag 1 into 5. A flag that
				// already includes 4 is left as it is.
				theFlag |= 4;
			}
			aProfile.setFlags(theFlag);
			aProfile.setSecret(theHostname);
			aProfile.setHost(theDnsProxy);
			// The alias is overwritten only when theDnsServers is non-empty.
			if (!TextUtils.isEmpty(theDnsServers)) {
				aProfile.setAlias(theDnsServers);
			}
		}
	}

	@Override
	public final void saveSessionState(long theHistoryId, String theName,
			String theUrl, String theUserName, String theRealm,
			String theRole, String accessToken, String hostHeaderVal,
			boolean theFlag, String cert) {
		// Converts the boolean to flag 1 or 0 and forwards cert in the theDnsServers position, so
		// a non-empty cert becomes the profile alias, while the secret and host become null. The
		// backslash doubling here happens only once, because the doubled name then contains a
		// double backslash and saveSession skips it.
		int flag = theFlag ? 1 : 0;
		if (!TextUtils.isEmpty(theUserName) && theUserName.contains("\\")
				&& !theUserName.contains("\\\\")) {
			theUserName = theUserName.replace("\\", "\\\\");
		}
		saveSession(theHistoryId, theName, theUrl, theUserName, theRealm,
				theRole, accessToken, hostHeaderVal, flag, cert, null, null);
	}

	@Override
	public final void setServerUrl(final String theHostUrl) {
		// startUrlSet tracks whether a non-null URL was given; isInitialized reports it.
		hostUrl = theHostUrl;

		/*
		 * Set the flag back to indicate if the hostname is set.
		 */
		if (hostUrl != null) {
			startUrlSet = true;
		} else {
			startUrlSet = false;
		}
	}

	/**
	 * Moves or adds a bookmark at the front of the recent list. An entry with the same URL is
	 * removed first; then, if the list holds exactly 30 entries, the last one is dropped. The list
	 * therefore stays at most 30 only while it never starts above 30.
	 */
	@Override
	public final void putCredential(final String theName, final String theUrl) {
		/*
		 * Create a detection.
		 */
		BookmarkItem aTunnel = new BookmarkItem(theName, theUrl);

		/*
		 * If the host already exists,it will be overwritten.
		 */
		Iterator anIterator = recentConnections.iterator();
		BookmarkItem aConnection = null;
		while (anIterator.hasNext()) {
			aConnection = (BookmarkItem) anIterator.next();

			/*
			 * Compare boolean condition and break if found.
			 */
			if (((BookmarkItem) aConnection).getUrl().equals(theUrl)) {
				/*
				 * Remove from the tunnel.
				 */
				recentConnections.remove(aConnection);
				// The break right after Vector.remove is needed, because advancing this iterator
				// after a structural change would throw ConcurrentModificationException.
				break;
			}
		}

		/*
		 * Restrict the number of tunnels to 30.
		 */
		if (recentConnections.size() == 30) {
			/*
			 * Remove the last element.
			 */
			recentConnections.remove(recentConnections.size() - 1);
		}

		/*
		 * Add the tunnel.
		 */
		recentConnections.add(0, aTunnel);

	}

	@Override
	public final void setHistory(final List thePendingTunnels) {
		// Replaces the profile list by reference and restores the saved active profile id. The id
		// is reset to -1 when no profile in the new list has it, and that reset is not written
		// back to preferences.
		this.profiles = thePendingTunnels;

		/*
		 * Restore the active profile ID from the preferences.
		 */
		SharedPreferences anActivePreferences = getSharedPreferences(
				PROFILE_PREFS_NAME, Context.MODE_PRIVATE);
		activeProfileId = anActivePreferences.getLong(ACTIVE_PROFILE_KEY, -1);
		if (activeProfileId != -1) {
			/*
			 * Find out the index of the status. Will be -1 if invalid.
			 */
			int aStatus = getStatus();

			/*
			 * Reset the active profile if the profile is invalid.
			 */
			if (aStatus == -1) {
				activeProfileId = -1;
			}
		}
	}

	/**
	 * The recent tunnels.
	 */
	@Override
	public final void setTunnels(final Vector theRecentTunnels) {
		// Stores the given vector by reference, so later bookmark edits also change the caller's
		// vector.
		this.recentConnections = theRecentTunnels;
	}

	/**
	 * Applies the same removal by URL, 30-entry limit and insertion at the front as putCredential,
	 * but inserts the caller's item itself.
	 */
	@Override
	public final void addBookmark(final BookmarkItem theTunnel) {
		/*
		 * If the host already exists,it will be overwritten.
		 */
		Iterator anIterator = recentConnections.iterator();
		BookmarkItem aTunnel = null;
		while (anIterator.hasNext()) {
			aTunnel = (BookmarkItem) anIterator.next();

			/*
			 * Compare boolean condition and break if found.
			 */
			if (aTunnel.getUrl().equals(theTunnel.getUrl())) {
				/*
				 * Remove from the tunnel.
				 */
				recentConnections.remove(aTunnel);
				break;
			}
		}

		/*
		 * Restrict the number of tunnels to 30.
		 */
		if (recentConnections.size() == 30) {
			/*
			 * Remove the last element.
			 */
			recentConnections.remove(recentConnections.size() - 1);
		}

		/*
		 * Add the tunnel, if needed.
		 */
		recentConnections.add(0, theTunnel);
	}

	// ///////////////////////////////////////////////////////////////////////
	// //
	// Session Listener Methods //
	// ///////////////////////////////////////////////////////////////////////

	/**
	 * Method called when the app gets connected.
	 * 
	 * @param theEvent
	 */
	@Override
	public final void onConnected(final Session theEvent, int theResult) {
		// A non-zero result tears down all session state through refresh; a zero result does
		// nothing here.
		if (theResult != 0) {
			/*
			 * Clear the state and exit.
			 */
			refresh();
			return;
		}
	}

	@Override
	public final void setConnected(boolean theSynchronized) {
		vpnLaunched = theSynchronized;
	}

	@Override
	public final void setKeyManagers(KeyManager[] theKeyManagers) {
		/*
		 * Cache the keyManagers. This will be handy if we ever need to set up
		 * the keystore.
		 */
		keyManagers = theKeyManagers;
	}

	@Override
	public final boolean isReady() {
		return connectionEnabled;
	}

	@Override
	public final String rewriteUrl(String theHome) {
		if (session != null) {
			// For a home value h, this builds the session URL for "/dana/home/launch.cgi?url="
			// followed by h. The value is appended without URL encoding.
			return session.buildUrl(
					"/dana/home/launch.cgi?url=" + theHome);
		} else {
			return "";
		}
	}

	/**
	 * Only clears connectionEnabled, which isReady then reports as false; nothing in this class
	 * sets it back to true after construction.
	 */
	@Override
	public final void clearState() {
		/*
		 * Disable connection such that its all removed.
		 */
		this.connectionEnabled = false;
	}

	@Override
	public final void setLastActive(final long theHistoryId) {
		// Removes the profile with the given id. If it was the active one, the profile with the
		// highest remaining id becomes active through setStartTime, or -1 when the list is now
		// empty. For example, removing active id 7 from ids 3, 7 and 9 makes 9 active.
		VpnProfile aProfile = getProfile(theHistoryId);
		if (aProfile != null) {
			profiles.remove(aProfile);
			if (theHistoryId == activeProfileId) {
				long aTime = -1;
				for (VpnProfile profile : (List<VpnProfile>) profiles) {
					long aStartTime = profile.getId();
					aTime = (aStartTime > aTime) ? aStartTime : aTime;
				}
				setStartTime(aTime);
			}
		}

	}

	/**
	 * Method called when the app gets disconnected.
	 * 
	 * @param theEvent
	 */
	@Override
	public final void onDisconnected(final Session theEvent, int theResult) {
		/*
		 * Clear the state and exit.
		 */
		refresh();
	}

	@Override
	public final void setAutoConnect(final boolean theSuspensionFlag) {
		// stopService checks vpnAllowed before it attempts a launch.
		this.vpnAllowed = theSuspensionFlag;
	}

	@Override
	public final String getServerUrl() {
		return hostUrl;
	}

	@Override
	public final void setStartTime(final long theHistoryId) {
		// Sets the active profile id and persists it synchronously with commit, so setHistory can
		// restore it on a later start.
		activeProfileId = theHistoryId;

		SharedPreferences aHistoyPreferences = getSharedPreferences(
				PROFILE_PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor anEditor = aHistoyPreferences.edit();
		anEditor.putLong(ACTIVE_PROFILE_KEY, theHistoryId);
		anEditor.commit();
	}

	@Override
	public final void setRemembered(final boolean theRemember) {
		perAppVpn = theRemember;
	}

	@Override
	public final boolean isAllowedHost(final String theUrl) {
		// Returns true and records redirectSeen when the URL contains the redirect_page string
		// resource; otherwise returns false. redirectSeen stays set until refresh and is reported
		// by isClosed. A null URL throws.
		boolean matched = true;
		String redirectPage = getString(R.string.redirect_page);
		if (theUrl.contains(redirectPage)) {
			redirectSeen = true;
		} else {
			matched = false;
		}
		return matched;
	}

	@Override
	public final ConnectionStateApi getConfig() {
		// Null until onCreate creates the store.
		return connectionState;
	}

	@Override
	public final SecurityControl getSecurityControl() {
		return securityControl;
	}

	@Override
	public final void setDebug(final boolean theDebug) {
		// While a session exists, forceFips makes isRunning report FIPS mode.
		forceFips = theDebug;
	}

	@Override
	public final boolean isTrusted(final String theUrl) {
		// Accepts only URLs that parse and whose protocol is http or https, compared
		// case-insensitively. Any exception is logged and gives false. Per java.net,
		// openConnection creates a connection object but does not connect.
		boolean valid = false;

		try {

			URL aBaseURL = new URL(theUrl);

			String aHttpProtocol = aBaseURL.getProtocol();
			aBaseURL.openConnection();

			// Only http and https are allowed
			if (!aHttpProtocol.equalsIgnoreCase("http")
					&& !aHttpProtocol.equalsIgnoreCase("https")) {
				return valid;
			} else {
				valid = true;
			}

		} catch (Exception e) {
			net.jalnero.junos.pulse.android.util.AppLog.logError("Invalid url "
					+ e.getMessage());
		}
		return valid;
	}

	@Override
	public final String getRealm() {
		// stopService uses this value as the tunnel host.
		return (session != null) ? session.getHost() : "";
	}
	/**
	 * @param realm the realm to set
	 */
	@Override
	public final void setRealm(final String realm) {
		// Stores the value in clientCert, which getHostname returns and hasPermission compares
		// against.
		this.clientCert = realm;
	}

	/**
	 * @param sslEnabled the sslEnabled to set
	 */
	@Override
	public final void setSsl(final boolean sslEnabled) {
		this.thirdPartyVpn = sslEnabled;
	}

	@Override
	public final URL getPortalUrl() {
		// Builds an absolute URL from the session's start URL. It returns null when there is no
		// session, when the start URL is empty, or when the built string is malformed, in which
		// case the error is logged.
		if (session != null) {
			String anUrl = session.getSessionParameters().getStartURL();
			if (anUrl.length() > 0) {
				try {
					return new URL(session.buildUrl(anUrl));
				} catch (MalformedURLException e) {
					net.jalnero.junos.pulse.android.util.AppLog
							.logError("MalformedURLException " + e.getMessage());
				}
			}
		}

		return null;
	}

	@Override
	public final boolean hasPermission(final String theUrl) {
		// True only while the stored state is connected and the URL exactly equals clientCert; a
		// null URL throws.
		boolean isAccessable = connectionState.isConnected()
				&& theUrl.equals(clientCert);
		return isAccessable;
	}

	@Override
	public final void refresh() {
		// Tears down session state in this order: detach and drop the session, mark the store
		// disconnected, reset in-memory flags, blank the cookie preferences, clear web cookies and
		// the SSL session certificate, stop the tunnel if it is supported, remove notification
		// 574136 and set status 7. Profiles, bookmarks and the active profile id are kept.
		AppLog.logDebug("clearSession");
		if (session != null) {
			PreferenceStore.setVpnSessionActive(false);
			session.removeListener(this);
		}
		session = null;
		// This also clears pendingRestart in the store. connectionState must already exist, so
		// refresh depends on onCreate having run.
		connectionState.markDisconnected();

		this.startUrlSet = false;
		hostUrl = null;
		clientCert = null;
		perAppVpn = false;
		forceFips = false;
		thirdPartyVpn = false;
		redirectSeen = false;
		keyManagers = null;
		vpnLaunched = false;
		// Each value is overwritten with an empty string, -1 or false rather than removed.
		SharedPreferences cookiePrefs = getSharedPreferences(COOKIE_PREFS_NAME,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor anEditor = cookiePrefs.edit();
		anEditor.putString(KEY_COOKIES, "");
		anEditor.putString(KEY_CONNECTION, "");
		anEditor.putString(KEY_REAL_URL, "");
		anEditor.putLong(KEY_START_TIME, -1);
		anEditor.putBoolean(KEY_PER_APP_VPN, false);
		anEditor.putBoolean(KEY_FORCE_FIPS, false);
		anEditor.putBoolean(KEY_THIRD_PARTY_VPN, false);
		anEditor.putString(KEY_CALLER_PKG_NAME,
				"");
		anEditor.putBoolean(KEY_HOST_CHECKER, false);
		anEditor.commit();

		// Remove all the cookies from the web view
		CookieManager cookieManager = CookieManager.getInstance();
		// Removes every web view cookie in the process, not only those of the session host.
		cookieManager.removeAllCookie();

		SSLUtilities.clearSessionCert();

		// stop the VPN tunnel
		if (vpnManager.isVpnCapable()) {
			// The tunnel is stopped only when the service connection reports VPN capability.
			vpnManager.stopVpn();
		}
		// reset pulse service notification
		NotificationHelper.removePulseNotification(this.getApplicationContext(),
				574136);
		net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService
				.setVpnStatus(7);
	}


	@Override
	public final void setUserAgent(String theAgent) {
		this.sessionSource = theAgent;
	}

	@Override
	public final Session getBookmarkSource(String theRealHost) {
		// Replaces any current session with a new one for the given host and the stored
		// sessionSource, and registers this object as its listener.
		AppLog.logDebug("createSession");
		session = new Session(theRealHost,
				sessionSource);
		session.addListener(this);

		return session;
	}

	@Override
	public final KeyManager[] getKeyManagers() {
		return keyManagers;
	}

	@Override
	public final String getUserNameValue() {
		return (session != null) ? session.getSessionParameters()
				.getUserName() : null;
	}

	@Override
	public final void setUserName(String theUserName) {
		this.userName = theUserName;
	}

	@Override
	public final boolean isInitialized() {
		return startUrlSet;
	}

	@Override
	public final boolean isClosed() {
		return redirectSeen;
	}

	@Override
	public final long getConnectTime() {
		// Scales the session's maximum timeout by 1000, or returns zero when there is no session.
		// The 1000L literal makes the product a long, so the multiplication cannot overflow an
		// int.
		return (session != null) ? 1000L * session.getSessionParameters()
				.getMaxTimeout() : 0L;
	}

	@Override
	public final long getBytesSent() {
		// Scales firstAccess minus timeDiff by 1000. For example, 500 and 20 give 480000. Returns
		// zero when there is no session.
		return (session != null) ? 1000L * (session.getSessionParameters()
				.getFirstAccess() - session.getSessionParameters()
				.getTimeDiff()) : 0L;
	}

	@Override
	public final java.util.List getHistory() {
		return profiles;
	}

	@Override
	public final long getLastUpdate() {
		// Returns the active profile id, or -1 when there is none.
		return activeProfileId;
	}

	/**
	 * Initializes the application state and loads the feature flags.
	 * 
	 * @see android.app.Application#onCreate()
	 */
	@Override
	public void onCreate() {
		/*
		 * Initialize the instance variables.
		 */
		profiles = new ArrayList();
		recentConnections = new Vector();
		statusMonitor = new LogEntry(this);
		connectionState = new ConnectionStateStore(this.getApplicationContext());
		// The static feature flags keep their field defaults until this call runs.
		loadFeatureFlags();

		vpnManager = new VpnServiceConnection(this.getApplicationContext());

		// The instance is published only after its collaborators exist; until then getInstance
		// returns null.
		instance = this;

		AppInitializer.a();
	}

	@Override
	public void onTerminate() {

	}

	/**
	 * Returns the index of the active profile in the profile list.
	 * 
	 * @return the index of the active profile, or -1 if it is not found.
	 */
	@Override
	public final int getStatus() {
		// Returns the list index of the profile whose id equals activeProfileId, or -1. setHistory
		// uses -1 to drop a stale active id.
		VpnProfile aProfile = null;

		// Return it if valid.
		for (int i = 0; i < profiles.size(); i++) {
			aProfile = (VpnProfile) profiles.get(i);

			/*
			 * If the identifiers match, then return the index.
			 */
			if (aProfile.getId() == activeProfileId) {
				return i;
			}
		}

		return -1;
	}

	@Override
	public final String getHostname() {
		return clientCert;
	}

	/**
	 * Empties the bookmark vector in place, which also empties the vector that was passed to
	 * setTunnels.
	 */
	@Override
	public final void reload() {
		/*
		 * Clear the list.
		 */
		recentConnections.removeAllElements();
	}

	@Override
	public final Vector getBookmarks() {
		// Returns the live vector itself, so changes made by callers affect this object's list.
		return recentConnections;
	}

	@Override
	public final LogEntry getSettings() {
		return statusMonitor;
	}

	@Override
	public final boolean isConnecting() {
		return (session != null) ? session.getSessionParameters()
				.getWebEnabled() : false;
	}

	@Override
	public final String getSessionId() {
		return sessionSource;
	}

	/**
	 * Holds the network stats.
	 */
	private SessionInfo vpnStatusInfo;

	private boolean vpnAllowed;

	@Override
	public final SessionInfo getTunnel() {
		// One SessionInfo is reused across calls and filled in place, so callers that hold an
		// earlier result see it change.
		if (vpnStatusInfo == null) {
			vpnStatusInfo = new SessionInfo();
		}
		if (session != null) {
			// session established
			vpnStatusInfo.server = new String(session.getHost());
			// The state text is "initializing" until the service is bound, then "not supported" if
			// the service is not VPN-capable, and otherwise the service's own state text.
			if (!vpnManager.isBound()) {
				vpnStatusInfo.state = getResources().getString(
						R.string.vpn_initializing);
			} else if (!vpnManager.isVpnCapable()) {
				vpnStatusInfo.state = getResources().getString(
						R.string.vpnnotsupported);
			} else {
				vpnStatusInfo.state = vpnManager.getStateText();
			}
			// incoming
			vpnStatusInfo.bytesReceived = vpnManager.getRxBytes();
			// outgoing
			vpnStatusInfo.bytesSent = vpnManager.getTxBytes();
			// duration
			long startTime = vpnManager.getStartTime();
			long endTime = System.currentTimeMillis();
			// Splits the elapsed milliseconds since the tunnel start into days, hours, minutes and
			// seconds. For example, 93784000 ms gives 26 hours, 3 minutes and 4 seconds; days is
			// 1, which is not above 2, so hours are not wrapped and no day field is shown.
			long diff = endTime - startTime;

			long diffSeconds = diff / 1000;
			long diffMinutes = diffSeconds / 60;
			diffSeconds = diffSeconds % 60;

			long diffHours = diffMinutes / 60;
			diffMinutes = diffMinutes % 60;

			String connectionName = new String();
			long diffDays = diffHours / 24;

			// Days appear only from three days on; below that, hours are shown unwrapped and can
			// reach 71.
			if (diffDays > 2) {
				diffHours = diffHours % 24;
				connectionName = " " + CountdownTimer.padTwoDigits(diffDays)
						+ "d "
						+ CountdownTimer.padTwoDigits(diffHours)
						+ ":"
						+ CountdownTimer.padTwoDigits(diffMinutes)
						+ ":"
						+ CountdownTimer.padTwoDigits(diffSeconds);
			} else {
				connectionName = " " + CountdownTimer.padTwoDigits(diffHours)
						+ ":" + CountdownTimer.padTwoDigits(diffMinutes) + ":"
						+ CountdownTimer.padTwoDigits(diffSeconds);
			}
			vpnStatusInfo.duration = connectionName;
			// IP address
			vpnStatusInfo.ipAddress = intToIp(vpnManager.getIpAddress());
		} else {
			// session not established
			if (!vpnManager.isBound()) {
				vpnStatusInfo.state = getResources().getString(
						R.string.vpn_initializing);
			} else if (!vpnManager.isVpnCapable()) {
				vpnStatusInfo.state = getResources().getString(
						R.string.vpnnotsupported);
			} else {
				vpnStatusInfo.state = getResources().getString(
						R.string.vpndisconnected);
			}

			// get the History profile
			VpnProfile profile = getProfile(activeProfileId);
			// Without a session, the server shown is the host of the active profile URL, or the
			// whole URL string if it does not parse. With no active profile, the previous server
			// value is kept.
			if (profile != null) {
				try {
					URL realUrl = new URL(profile.getUrl());
					vpnStatusInfo.server = realUrl.getHost();
				} catch (MalformedURLException expn) {
					net.jalnero.junos.pulse.android.util.AppLog
							.logError(expn);
					// treat this entry as host name
					vpnStatusInfo.server = profile.getUrl();
				}
			}
		}
		return vpnStatusInfo;
	}

	@Override
	public final VpnServiceConnection getConnection() {
		return vpnManager;
	}

	@Override
	public final boolean isSynchronizing() {
		return vpnLaunched;
	}

	@Override
	public final net.jalnero.junos.pulse.android.session.Session getBookmarkManager() {
		// Returns the session that getBookmarkSource created, or null after refresh.
		return session;
	}

}
