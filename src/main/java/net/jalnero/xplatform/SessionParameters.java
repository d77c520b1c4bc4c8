package net.jalnero.xplatform;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * Holds the parameters of one VPN session. saveParameters writes them to PreferenceStore and
 * restoreParameters reads them back, so a session can be recovered after the process restarts.
 */
public class SessionParameters {

	/**
	 * Written in place of an empty or null bookmark field. String.split drops trailing empty
	 * strings, so without this marker a bookmark with an empty description would split into 3
	 * fields and be rejected on restore.
	 */
	private static String EMPTY_TAG = "<empty>";
	/**
	 * Separates the four fields of one bookmark. Field values are not escaped, so a value that
	 * contains this character changes the field count and the entry is dropped on restore.
	 */
	private static String FIELD_SEPARATOR = "\r";
	/**
	 * Separates bookmarks in the stored string. A value containing a newline splits its entry in
	 * two, and both halves are then rejected by the four-field check.
	 */
	private static String ENTRY_SEPARATOR = "\n";
	
	static {
		// The native library has to be loaded before initFromTLVData can be called. Loading it in
		// the static block ties that to class initialization.
		System.loadLibrary("SessionParams");
	}
	
	
    private boolean m_ursInProgress = false;
    private String  m_userName = "";
    private String  m_fullName = "";
    private long    m_maxTimeout = 0;
    private long    m_firstAccess = 0;
    private int     m_timeDiff = 0;
    private String  m_startURL = "";
    private String  m_hashStr = "";
    private String  m_SHA256hashStr = "";
    private boolean m_webEnabled = false;
    /**
     * Both bookmark lists hold SessionWebBookmark objects. saveParameters casts every element to
     * that type.
     */
    private List<SessionWebBookmark> m_customBookmarks = new ArrayList<SessionWebBookmark>();
    private List<SessionWebBookmark> m_roleBookmarks = new ArrayList<SessionWebBookmark>();
    private boolean m_vpnEnabled = false;
    private boolean m_meetingEnabled = false;
    private boolean m_canScheduleMeetings;
    private String  m_emailURL = "";
    private int m_smc_optimized = 0;
    private String m_smc_location = "";
    private boolean m_FIPSEnabled=false;
    private boolean m_vpnFIPSEnforce=false;
    private boolean  m_trustedServerCertRequired=false;
    private String  m_serverId="";

    /**
     * True if the session parameters represent an active URS session. 
     * @return m_ursInProgress
     */
    public boolean getURSInProgress() {
        return m_ursInProgress;
    }
    
    /**
     * True if session parameters represent an active URS session. 
     * @param ursInProgress URSInProgress
     */
    public void setURSInProgress(boolean ursInProgress) {
        m_ursInProgress = ursInProgress;
    }
    
    /**
     * UserName parameter of SessionParameters
     * @return UserName
     */
    public String getUserName() {
        return m_userName;
    }
        
    /**
     * UserName parameter of SessionParameters
     * @param sUserName UserName
     */
    public void setUserName(String sUserName) {
        m_userName = sUserName;
    }
    
    /** 
     * FullName parameter of the user
     * @return FullName
     */    
    public String getFullName() {
        return m_fullName;
    }
    
    /** 
     * FullName parameter of the user 
     * @param sFullName FullName
     */
    public void setFullName(String sFullName) {
        m_fullName = sFullName;
    }

    /** 
     * Max session timeout in seconds. 
     * @return MaxTimeout
     */
    public long getMaxTimeout() {
        return m_maxTimeout;
    }
    
    /** 
     * Max session timeout in seconds.
     * @param lMaxTimeout MaxTimeout
     */
    public void setMaxTimeout(long lMaxTimeout) {
        m_maxTimeout = lMaxTimeout;
    }

    /**
     * Time of the user's first access, in seconds.
     * @return first access time
     */
    public long getFirstAccess() {
        return m_firstAccess;
    }
    
    /**
     * Time of the user's first access, in seconds.
     * @param firstAccess first access time
     */
    public void setFirstAccess(long firstAccess) {
        m_firstAccess = firstAccess;
    }
    
    /**
     * Returns the time difference between server and client machines in 
     * seconds.
     * @return time difference in seconds.
     */
    public int getTimeDiff() {
        return m_timeDiff;
    }
    
    /** 
     * Time difference b/w client and gateway
     * @param timeDiff client and gateway time difference.
     */
    public void setTimeDiff(int timeDiff) {
        m_timeDiff = timeDiff;
    }
    
    /** 
     * Returns the start URL
     * @return start URL
     */
    public String getStartURL() {
        return m_startURL;
    }
    
    /** 
     * Sets the start URL
     * @param startURL start URL
     */
    public void setStartURL(String startURL) {
        m_startURL = startURL;
    }
    
    /**
     * Returns the hash of leaf certificate
     * @return Hash of certificate
     */
    public String getCertHashStr() {
        return m_hashStr;
    }        
        
    /** 
     * Sets the hash of leaf certificate
     * @param hashStr Hash string
     */
    public void setCertHashStr(String hashStr) {
        m_hashStr = hashStr;
    }
    
    /**
     * Get SHA-256 HASH VALUE
     * @return SHA-256 hash of certificate
     */
    public String getCertSHA256HashStr() {
    	// Unlike the other hash, this field has no setter in this class. restoreParameters assigns
    	// it.
    	return m_SHA256hashStr;
    }
    
    /**
     * Get FIPS Enabled
     * @return true when FIPS is enabled for the session
     */
    public boolean getFipsEnabled() {
    	return m_FIPSEnabled;
    }
    
    /**
     * checks if VPN FIPS mode is enforced
     * @return true if enforced
     */
    public boolean getVpnFipsEnforce() {
    	return m_vpnFIPSEnforce;
    }
    
    /** 
     * True if user is part of a role that allows VPN web access. 
     * @return WebAccessEnabled
     */
    public boolean getWebEnabled() {
        return m_webEnabled;
    }
    
    /** 
     * True if user is part of a role that allows VPN web access. 
     * @param webEnabled WebAccessEnabled
     */
    public void setWebEnabled(boolean webEnabled) {
        m_webEnabled = webEnabled;
    }
    
    /**
     * Custom bookmarks the user has defined
     * @return custom book marks
     */
    public List<SessionWebBookmark> getCustomBookmarks() {
        return m_customBookmarks;
    }
    
    /**
     * Custom bookmarks the user has defined
     * @param bookmark book mark to be added to custom book mark list 
     */
    public void addCustomBookmark(SessionWebBookmark bookmark) {
    	// A bookmark whose name is "mobile webmail" in any letter case is never stored in the
    	// list. Only its launch URL is kept, as the email URL, and a later match overwrites an
    	// earlier one.
    	if(isEmailBookmark(bookmark)) {
    		// The webmail bookmark supplies the email URL instead of being listed
    		setEmailURL(bookmark.getLaunchURL());
    	} else {
    		m_customBookmarks.add(bookmark);
    	}
    }
    
    public List<SessionWebBookmark> getRoleBookmarks() {
        return m_roleBookmarks;
    }
    
    public void addRoleBookmark(SessionWebBookmark bookmark) {
    	if(isEmailBookmark(bookmark)) {
    		setEmailURL(bookmark.getLaunchURL());
    	} else {
    		m_roleBookmarks.add(bookmark);
    	}
    }
    
    /**
     * The match ignores case, so "Mobile WebMail" counts. getName must not return null.
     */
    private boolean isEmailBookmark(SessionWebBookmark bookmark) {
    	if(bookmark.getName().toLowerCase().equals("mobile webmail")) {
    		return true;
    	}
    	return false;
    }
     
    /**
     * True if user is part of a role that allows VPN access. 
     * @return VPNAccessEnabled
     */
    public boolean getVPNEnabled() {
        return m_vpnEnabled;
    }

    /**
     * True if user is part of a role that allows VPN access. 
     * @param vpnEnabled VPNAccessEnabled
     */
    public void setVPNEnabled (boolean vpnEnabled) {
        m_vpnEnabled = vpnEnabled;
    }
    
    /**
     * Get meeting enable information
     * @return boolean true if the user can access meetings
     */
    public boolean getMeetingEnabled() {
    	return m_meetingEnabled;
    }
    
    /**
     * Set meeting enable information
     * @param meetingEnabled true if the user can access meetings
     */
    public void setMeetingEnabled( boolean meetingEnabled ) {
    	m_meetingEnabled = meetingEnabled;
    }
    
    /**
     * Get user can schedule meeting information
     * @return boolean true if the user can schedule meetings
     */
    public boolean getCanScheduleMeetings() {
    	return m_canScheduleMeetings;
    }
    
    /**
     * Set user can schedule meeting information
     * @param canScheduleMeetings true if the user can schedule meetings
     */
    public void setCanScheduleMeetings( boolean canScheduleMeetings ) {
    	m_canScheduleMeetings = canScheduleMeetings;
    }
    
    /**
     * Get the email URL
     * @return string representing the email URL for this session
     */
    public String getEmailURL() {
    	return m_emailURL;
    }
    
    /**
     * Set the email URL
     * @param emailURL
     */
    public void setEmailURL( String emailURL ) {
    	m_emailURL = emailURL;
    }
    
    public int getSmcEnabled()
    {
    	return m_smc_optimized;
    }
    
    public String getSmcUrl()
    {
    	return m_smc_location;
    }

	/**
	 * Persists every field. Each bookmark is stored as name, URL, launch URL and description,
	 * separated by FIELD_SEPARATOR, and each entry ends with ENTRY_SEPARATOR. For example, a
	 * bookmark ("Docs", "", "u", "d") is stored as "Docs\r<empty>\ru\rd\n".
	 */
	public void saveParameters() {

		int i = 0;

		PreferenceStore.setVpnUrsInProgress(m_ursInProgress);
		PreferenceStore.setVpnUserName(m_userName);
		PreferenceStore.setVpnFullName(m_fullName);
		PreferenceStore.setVpnMaxTimeout(m_maxTimeout);
		PreferenceStore.setVpnFirstAccess(m_firstAccess);
		PreferenceStore.setVpnTimeDiff(m_timeDiff);
		PreferenceStore.setVpnStartUrl(m_startURL);
		PreferenceStore.setVpnHashStr(m_hashStr);
		PreferenceStore.setVpnSha256HashStr(m_SHA256hashStr);
		PreferenceStore.setVpnWebEnabled(m_webEnabled);
		PreferenceStore.setVpnEnabled(m_vpnEnabled);
		PreferenceStore.setVpnMeetingEnabled(m_meetingEnabled);
		PreferenceStore.setVpnCanScheduleMeetings(m_canScheduleMeetings);
		PreferenceStore.setVpnEmailUrl(m_emailURL);
		PreferenceStore.setVpnFipsEnabled(m_FIPSEnabled);
		PreferenceStore.setVpnFipsEnforce(m_vpnFIPSEnforce);
		PreferenceStore.setVpnSessionAccelSmcUrl(m_smc_location);
		PreferenceStore.setVpnSessionAccelEnabled(m_smc_optimized);
		// Stores the trust flag and the server id together. restoreParameters reads them back with
		// two separate getters.
		PreferenceStore.setTrustEnforcement(m_trustedServerCertRequired, m_serverId);

		// An empty list is stored as "", which restoreParameters skips, so no stale entries from
		// an earlier session survive.
		if (m_customBookmarks.size() > 0) {

			StringBuffer customBookmarkLists = new StringBuffer();

			for (i = 0; i < m_customBookmarks.size(); i++) {

				SessionWebBookmark customBookmark = (SessionWebBookmark) m_customBookmarks
						.get(i);
				if (!TextUtils.isEmpty(customBookmark.getName())) {
					customBookmarkLists.append(customBookmark.getName());
				} else {
					customBookmarkLists.append(EMPTY_TAG);
				}
				
				customBookmarkLists.append(FIELD_SEPARATOR);
				
				if (!TextUtils.isEmpty(customBookmark.getURL())) {
					customBookmarkLists.append(customBookmark.getURL());
				} else {
					customBookmarkLists.append(EMPTY_TAG);
				}
				
				customBookmarkLists.append(FIELD_SEPARATOR);

				if (!TextUtils.isEmpty(customBookmark.getLaunchURL())) {
					customBookmarkLists.append(customBookmark.getLaunchURL());
				} else {
					customBookmarkLists.append(EMPTY_TAG);
				}
				

				customBookmarkLists.append(FIELD_SEPARATOR);

				if (!TextUtils.isEmpty(customBookmark.getDescription())) {
					customBookmarkLists.append(customBookmark.getDescription());
				} else {
					customBookmarkLists.append(EMPTY_TAG);
				}

				customBookmarkLists.append(ENTRY_SEPARATOR);
			}

			PreferenceStore.setVpnCustomBookmarks(customBookmarkLists
					.toString());
			
		} else {
			
			PreferenceStore.setVpnCustomBookmarks("");
		}

		if (m_roleBookmarks.size() > 0) {

			StringBuffer roleBookmarkLists = new StringBuffer();

			for (i = 0; i < m_roleBookmarks.size(); i++) {

				SessionWebBookmark roleBookmark = (SessionWebBookmark) m_roleBookmarks
						.get(i);
				
				if (!TextUtils.isEmpty(roleBookmark.getName())) {
					roleBookmarkLists.append(roleBookmark.getName());
				} else {
					roleBookmarkLists.append(EMPTY_TAG);
				}
				
				roleBookmarkLists.append(FIELD_SEPARATOR);
				
				if (!TextUtils.isEmpty(roleBookmark.getURL())) {
					roleBookmarkLists.append(roleBookmark.getURL());
				} else {
					roleBookmarkLists.append(EMPTY_TAG);
				}

				roleBookmarkLists.append(FIELD_SEPARATOR);
				
				if (!TextUtils.isEmpty(roleBookmark.getLaunchURL())) {
					roleBookmarkLists.append(roleBookmark.getLaunchURL());
				} else {
					roleBookmarkLists.append(EMPTY_TAG);
				}
			
				roleBookmarkLists.append(FIELD_SEPARATOR);
				
				if (!TextUtils.isEmpty(roleBookmark.getDescription())) {
					roleBookmarkLists.append(roleBookmark.getDescription());
				} else {
					roleBookmarkLists.append(EMPTY_TAG);
				}
	
				roleBookmarkLists.append(ENTRY_SEPARATOR);
			}

			PreferenceStore.setVpnRoleBookmarks(roleBookmarkLists.toString());
			
		} else {
			
			PreferenceStore.setVpnRoleBookmarks("");
		}

		// The active flag is set only after all values are written. restoreParameters checks this
		// flag first, so an interrupted save is not treated as a session.
		PreferenceStore.setVpnSessionActive(true);
    }

	/**
	 * Returns false and leaves every field unchanged when no session was saved. Returns false
	 * after restoring when the saved session has expired. Restored bookmarks are appended to
	 * whatever the lists already hold.
	 */
	public boolean restoreParameters() {

		if (!PreferenceStore.isVpnSessionActive()) {
			FileLogger.logDebug("restoreParameters Vpn Session is not active");
			return false;
		}

		m_ursInProgress = PreferenceStore.isVpnUrsInProgress();
		m_userName = PreferenceStore.getVpnUserName();
		m_fullName = PreferenceStore.getVpnFullName();
		m_maxTimeout = PreferenceStore.getVpnMaxTimeout();
		m_firstAccess = PreferenceStore.getVpnFirstAccess();
		m_timeDiff = PreferenceStore.getVpnTimeDiff();
		m_startURL = PreferenceStore.getVpnStartUrl();
		m_hashStr = PreferenceStore.getVpnHashStr();
		m_SHA256hashStr = PreferenceStore.getVpnSha256HashStr();
		m_webEnabled = PreferenceStore.isVpnWebEnabled();
		m_vpnEnabled = PreferenceStore.isVpnEnabled();
		m_meetingEnabled = PreferenceStore.isVpnMeetingEnabled();
		m_canScheduleMeetings = PreferenceStore.isVpnCanScheduleMeetings();
		m_emailURL = PreferenceStore.getVpnEmailUrl();
		m_FIPSEnabled = PreferenceStore.isVpnFipsEnabled();
		m_vpnFIPSEnforce =PreferenceStore.isVpnFipsEnforce();
		m_smc_location = PreferenceStore.getVpnSessionAccelSmcUrl();
		m_smc_optimized = PreferenceStore
				.getVpnSessionAccelEnabled();
		m_trustedServerCertRequired =PreferenceStore.isVpnTrustedServerCertRequired();
		m_serverId =PreferenceStore.getVpnServerId();
		// Retrieve the Bookmarks List
		
		String customBookmarkStr = PreferenceStore.getVpnCustomBookmarks();
		
		// Absent or empty stored text leaves the list as it is.
		if (!TextUtils.isEmpty(customBookmarkStr)) {
			
			// The separator is a plain newline, so using it as a regex matches literally. Trailing
			// empty pieces are dropped, and the final newline adds no entry.
			String[] bookmarks = customBookmarkStr.split(ENTRY_SEPARATOR);
	
			int i = 0;
			
			for (i = 0; i < bookmarks.length; i++) {
				
				if (!TextUtils.isEmpty(bookmarks[i])) {
					
					String[] fields = bookmarks[i].split(FIELD_SEPARATOR);
					
					// Anything other than exactly four fields is logged and skipped rather than
					// failing the whole restore.
					if(fields.length == 4) {
						
						String name, url, launchUrl, description;
						
						// The marker is turned back into "". A real value that equals "<empty>"
						// also comes back as "".
						name = fields[0].equals(EMPTY_TAG) ? "" : fields[0];
						url = fields[1].equals(EMPTY_TAG) ? "" : fields[1];
						launchUrl = fields[2].equals(EMPTY_TAG) ? "" : fields[2];
						description = fields[3].equals(EMPTY_TAG) ? "" : fields[3];
						
						SessionWebBookmark customBookmark = new SessionWebBookmark(
								name, url, launchUrl, description);
						
						m_customBookmarks.add(customBookmark);
						
					} else {
						FileLogger.logDebug("restoreParameters unexpected custom book marks: " + bookmarks[i]);
					}
				}
			}
		}
		
		String roleBookmarkStr = PreferenceStore.getVpnRoleBookmarks();
        
		// Follows the same format and rules as the custom bookmarks above.
		if (!TextUtils.isEmpty(roleBookmarkStr)) {
        	
        	String[] bookmarks = roleBookmarkStr.split(ENTRY_SEPARATOR);

        	int i = 0;
			
			for (i = 0; i < bookmarks.length; i++) {
			
				if (!TextUtils.isEmpty(bookmarks[i])) {
					
					String[] fields = bookmarks[i].split(FIELD_SEPARATOR);
					
					if(fields.length == 4) {
						
						String name, url, launchUrl, description;
						
						name = fields[0].equals(EMPTY_TAG) ? "" : fields[0];
						url = fields[1].equals(EMPTY_TAG) ? "" : fields[1];
						launchUrl = fields[2].equals(EMPTY_TAG) ? "" : fields[2];
						description = fields[3].equals(EMPTY_TAG) ? "" : fields[3];
						
						 SessionWebBookmark roleBookmark = new SessionWebBookmark(name, url,
				       					launchUrl, description);
						 
						 m_roleBookmarks.add(roleBookmark);
					} else {
						FileLogger.logDebug("restoreParameters unexpected role book marks: " + bookmarks[i]);
					}
				}
			}
        }
		
		// currTime is in seconds.
		if (m_maxTimeout > 0) {

			// Stored times are in seconds and System.currentTimeMillis is in milliseconds, so both
			// sides are scaled by 1000. For example, maxTimeout 3600 gives 3,600,000 ms.
			long timeout = m_maxTimeout * 1000;
			// Shifts the first access time by the clock difference between server and client
			// before comparing it with the local clock. For example, firstAccess 1,000,000 and
			// timeDiff 10 give 999,990,000 ms.
			long serverTime = (m_firstAccess - m_timeDiff) * 1000;
			// The session expires once the time elapsed since first access is strictly greater
			// than maxTimeout. Equal values still restore.
			if (timeout < (System.currentTimeMillis() - serverTime)) {
				FileLogger.logDebug("restoreParameters session expired maxTimeout=" + m_maxTimeout
							+ " firstAccess=" + m_firstAccess + " timeDiff=" + m_timeDiff
							+ " currTime=" + (System.currentTimeMillis() / 1000));
					// Clearing the flag makes later calls return false at the first check without
					// reading anything else. The fields restored above stay set on this object.
					PreferenceStore.setVpnSessionActive(false);
					return false;
				}
		} 
		
		return true;
	}
	
	/**
	 * Fills this object from the TLV-encoded bytes. Declared native, it runs in the library loaded
	 * by the static block.
	 */
	public native void initFromTLVData(byte[] data);
}
