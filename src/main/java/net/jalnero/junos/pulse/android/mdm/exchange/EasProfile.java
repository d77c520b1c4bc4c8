/*
 * Holds the settings of one Exchange account profile and converts them to and from JSON. The full
 * constructor fills the fields, computes a hash with DeviceUtils.hmacString from a caller key and
 * the joined settings, and marks the profile STATUS_NEW. fromJson instead takes the stored hash as
 * is and marks the result STATUS_LOADED. Because the hash covers every setting, two profiles have
 * equal hashes only when all their hashed settings match. getStatus does not return the status
 * field: it maps the lookback day count to a level from 1 to 5.
 */
package net.jalnero.junos.pulse.android.mdm.exchange;

import net.jalnero.junos.pulse.android.util.DeviceUtils;

import org.json.JSONObject;

public final class EasProfile {
	/**
	 * Values written to status: STATUS_NEW by the full constructor and STATUS_LOADED by fromJson.
	 * STATUS_UNKNOWN is not assigned anywhere in this class.
	 */
	public static int STATUS_UNKNOWN = -1;
	public static int STATUS_NEW = 1;
	public static int STATUS_LOADED = 2;
	
	private static final String EMAIL_KEY = "email";
	private static final String HOST_KEY = "host";
	private static final String DOMAIN_KEY = "domain";
	private static final String USE_SSL_KEY = "useSSL";
	private static final String UUID_KEY = "uuid";
	private static final String PASSWORD_KEY = "password";
	private static final String SYNC_LOOKBACK_DAYS_KEY = "syncLookbackDays";
	private static final String HASH_KEY = "hash";
	private static final String STATUS_KEY = "status";
	
	private String email;	
	private String host;	
	private String domain;	
	private boolean useSSL;	
	private String uuid;	
	private String password;
	private int syncLookbackDays;
	private String hash;
	private int status;
	@SuppressWarnings("unused")
	private long timestamp;
	
	public EasProfile() { } 
	
	/**
	 * The credentials argument becomes the password. A lookback string that does not parse falls
	 * back to 3 days.
	 */
	public EasProfile(String email, String host, String domain, boolean useSSL, String uuid, String credentials, String syncLookbackDays, String hashKey){
		this.email = email;
		this.host = host;
		this.domain = domain;
		this.useSSL = useSSL;
		this.uuid = uuid;
		this.password = credentials;
		this.syncLookbackDays = getSyncLookbackDays(syncLookbackDays);
		// The hash must be computed after every field above is set, because getHashInput reads
		// them all.
		this.hash = DeviceUtils.hmacString(hashKey, getHashInput());
		this.status = STATUS_NEW;
	}
	

	private void setStatus(int status){
		this.status = status;
	}
	
	private void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	
	private void setUseSSL(boolean useSSL){
		this.useSSL = useSSL;
	}
	
	/**
	 * Null-safe comparison: two null hashes count as equal.
	 */
	private boolean hasSameHash(EasProfile profile){
		return (this.hash == null ? profile.hash == null : this.hash.equals(profile.hash));
	}
	
	/**
	 * Returns null when a required key is missing or has the wrong type. Domain and password may
	 * be absent or JSON null and then stay null. Any status value in the JSON is ignored.
	 */
	public static EasProfile fromJson(String data) {
		EasProfile result = new EasProfile();;
		try {
			JSONObject obj = new JSONObject(data);
			result.email = obj.getString(EMAIL_KEY);
			result.host = obj.getString(HOST_KEY);
			if(!obj.isNull(DOMAIN_KEY))
				result.domain = obj.getString(DOMAIN_KEY);
			result.useSSL = obj.getBoolean(USE_SSL_KEY);
			result.uuid = obj.getString(UUID_KEY);
			if(!obj.isNull(PASSWORD_KEY))
				result.password = obj.getString(PASSWORD_KEY);
			result.syncLookbackDays=obj.getInt(SYNC_LOOKBACK_DAYS_KEY);
			result.hash = obj.getString(HASH_KEY);
			result.status = STATUS_LOADED;
		} catch (Exception ex) {
			result = null;
		}
		return result;
	}
	
	private void setSyncLookbackDays(int syncLookbackDays){
		this.syncLookbackDays = syncLookbackDays;
	}
	
	private void setEmail(String email){
		this.email = email;
	}
	
	private void setHost(String host){
		this.host = host;
	}
	
	private void setDomain(String domain){
		this.domain = domain;
	}
	
	private void setUuid(String uuid){
		this.uuid = uuid;
	}
	
	private void setHash(String hash){
		this.hash = hash;
	}
	
	private String computeHash(String key){
		return DeviceUtils.hmacString(key, getHashInput());
	}
	
	public final String getEmail() {
		return email;
	}
	
	public final void setPassword(String password) {
		this.password = password;
	} 
	
	public final String getPassword() {
		return password;
	} 

	public final String getHost() {
		return host;
	}
	
	public final String getDomain() {
		return domain;
	}
	
	public final boolean getUseSSL() {
		return useSSL;
	}
	
	public final String getHash() {
		return hash;
	}

	/**
	 * In org.json, putting a null value removes the key, so a null domain or password is left out
	 * of the output; fromJson accepts that through isNull. Returns null if building the JSON
	 * throws.
	 */
	public final String toJson(){
		String result = null;
		try {
			JSONObject obj = new JSONObject();
			obj.put(EMAIL_KEY, email);
			obj.put(HOST_KEY, host);
			obj.put(DOMAIN_KEY, domain);
			obj.put(USE_SSL_KEY, useSSL);
			obj.put(UUID_KEY, uuid);
			obj.put(PASSWORD_KEY, password);
			obj.put(SYNC_LOOKBACK_DAYS_KEY, syncLookbackDays);
			obj.put(HASH_KEY, hash);
			obj.put(STATUS_KEY, status);
			result = obj.toString();
		} catch (Exception ex) {
		}
		return result;
	}
	
	
	
	private int getSyncFrequency(){
		return status;
	}
	
	/**
	 * For example, "14" gives 14, while null or "7d" fails to parse and gives the default 3.
	 */
	private static int getSyncLookbackDays(String value){
		int syncLookbackDays = 3;
		try{
			syncLookbackDays = Integer.parseInt(value);
		} catch (Exception e) {
		}
		return syncLookbackDays;
	}
	
	private String getUuid(){
		return uuid;
	}
	
	private long getTimestamp(){
		return timestamp;
	}
	
	/**
	 * Level mapping: 30 or more days gives 5, 14–29 gives 4, 7–13 gives 3, 3–6 gives 2, and
	 * anything lower gives 1. The default of 3 days therefore gives 2.
	 */
	public final int getStatus() {
		try {
			if (syncLookbackDays >= 30)
				return 5;
			else if (syncLookbackDays >= 14)
				return 4;
			else if (syncLookbackDays >= 7)
				return 3;
			else if (syncLookbackDays >= 3)
				return 2;
			else
				return 1;
		} catch (Exception ex) {
			return 2;
		}
	}
	
	private int getSyncLookbackDays(){
		return syncLookbackDays;
	}
	
	private String getHashInput(){
		return uuid + email + host + domain + useSSL + password + syncLookbackDays;
	}
	
}
