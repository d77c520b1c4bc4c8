/*
 * Gives the rest of the app static, typed access to one SharedPreferences file named "SM_Pref",
 * opened through an EncryptedPreferences wrapper, with each setting held under a private key
 * string. Most accessors check the static initialized flag and, when it is false, run initialize
 * with the JunosApplication instance, so the store opens on first use. initialize also loads
 * resource-driven defaults into static fields that the getters fall back on. Store setters share a
 * single editor and commit at once, returning the commit result. Some setters do more:
 * passcode-policy setters raise the session flag passcodeChanged, and status setters feed
 * compliance slots that setComplianceValue marks in a bit mask and can report through ReportTimer.
 */
package net.jalnero.junos.pulse.android.util;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.CertHostnameVerifier;
import android.net.http.SSLUtilities;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.mdm.restrictions.DeviceRestrictions;
import net.jalnero.junos.pulse.android.receiver.EDMAppAdmin;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Utility class to work with Android preferences store using given
 * Context.
 */
public final class PreferenceStore {

	/**
	 * Key strings for stored entries. The string, not the constant name, is what ends up in the
	 * preferences file. Changing a string makes values saved under the old string unreachable, and
	 * the matching getter then quietly returns its fallback.
	 */
	private static final String KEY_STORED_MSISD = "storedMSISD";
	private static final String KEY_STORED_USER = "storedUser";
	private static final String KEY_STORED_PASSWORD = "storedPassword";
	private static final String KEY_AUTO_UPDATE_PERIOD =  "autoUpdatePeriod";
	private static final String KEY_IP_ADDRESS =  "ipAddress";
	private static final String KEY_ROAMING_DATA =  "roamingData";
	private static final String KEY_RESTORE_TOKEN =  "restoreToken";
	private static final String KEY_EULA_ACCEPTED =  "eulaAccepted";
	private static final String KEY_C2DM_SENDER =  "c2dmSender";
	private static final String KEY_CD2M_REG =  "cd2mReg";
	private static final String KEY_GCM_SENDER =  "gcmSender";
	/**
	 * Holds the same string as KEY_CD2M_REG. getCd2mRegistration and getCd2mRegistrationValue
	 * therefore read one entry, and setCd2mRegistrationId and setCd2mRegistration overwrite each
	 * other.
	 */
	private static final String KEY_CD2M_REG_STORED =  "cd2mReg";
	private static final String KEY_UI_MODE =  "uiMode";
	private static final String KEY_ANTI_MALWARE =  "autoMalware";
	private static final String KEY_IN_APP_UPDATING = "inAppUpdating";
	private static final String KEY_AUTO_REGISTRATION_TOKEN = "autoRegistrationToken";
	private static final String KEY_ALLOW_CAMERA = "allowCamera";
	private static final String KEY_ALLOW_WIFI = "allowWifi";
	private static final String KEY_ALLOW_BLUETOOTH = "allowBluetooth";
	private static final String KEY_AV_SIG_CAPACITY = "avSigCapacity";
	private static final String KEY_OS_VERSION = "osVersion";
	private static final String KEY_DEVICE_NAME = "deviceName";
	private static final String KEY_MALWARE_ENGINE_VERSION = "malwareEngineVersion";
	private static final String KEY_AV_ENGINE_VERSION = "avEngineVersion";
	private static final String KEY_VIRUSGUARD_ENABLED = "virusguardEnabled";
	private static final String KEY_VIRUSGUARD_VISIBLE = "virusguardVisible";
	/**
	 * Visibility and behaviour defaults read from boolean resources in initialize. Getters such as
	 * isVirusguardVisible pass them to prefs.getBoolean as the fallback, so they decide the answer
	 * only until a value has been stored under the matching key.
	 */
	private static boolean virusguardVisibleDefault;
	private static boolean monitorVisibleDefault;
	private static boolean backupVisibleDefault;
	private static boolean inAppUpdatingDefault;
	private static boolean scanOnChargingDefault;
  /**
   * These flags are also set from resources in initialize, but their getters return the field
   * directly and do not call initialize. Before the store has been opened they report false, the
   * Java default for a static boolean.
   */
  private static boolean alwaysHideAntiTheftButton;
	private static boolean hideAtUpsellIcon;
	private static boolean hideAvUpsellIcon;
	private static boolean hideMcUpsellIcon;
	private static boolean hideBrUpsellIcon;
	private static boolean hideUpsellButton;

	/**
	 * Default notion of whether or not to show the 
	 * Anti-Theft lock feature of the app to the user.
	 */
	private static boolean antiTheftLockVisibleDefault;

	/**
	 * Default notion of whether or not to show the 
	 * Anti-Theft wipe feature of the app to the user.
	 */
	private static boolean antiTheftWipeVisibleDefault;

	/**
	 * Default notion of whether or not to show the 
	 * Anti-Theft scream feature of the app to the user.
	 */
	private static boolean antiTheftScreamVisibleDefault;

	/**
	 * Default notion of whether or not to show the 
	 * Anti-Theft locate feature of the app to the user.
	 */
	private static boolean antiTheftLocateVisibleDefault;

	/**
	 * Resource default for phone-number validation, loaded in initialize.
	 */
	private static boolean phoneNumberValidationDefault;
	/**
	 * Resource value read in initialize and returned by isAutoRegisterAppCheck without a lazy
	 * initialize call, so it reads false until initialize has run.
	 */
	private static boolean autoRegisterAppCheck;
	private static boolean customButtonVisibleDefault;
	/**
	 * Returned as they are by isUninstall and isUninstallWarning. Like the upsell flags, they hold
	 * false until initialize copies the resource values in.
	 */
	private static boolean uninstallEnabled;
	private static boolean uninstallWarning;

	private static final String KEY_FIRST_USE =  "firstUse";
	private static final String KEY_EXPIRATION_DATE =  "expirationDate";
	private static final String KEY_LICENSE_KEY =  "licenseKey";
	private static final String KEY_APPLICATION_ENABLED =  "applicationEnabled";
	private static final String KEY_APPLICATION_JUST_ENABLED =  "applicationJustEnabled";
	private static final String KEY_AUTO_REGISTRATION_STATE = "autoRegistrationState";
	private static final String KEY_AUTO_REGISTRATION_RETRY = "autoRegistrationRetry";
	private static final String KEY_AUTO_REGISTRATION_MESSAGE = "autoRegistrationMessage";
	private static final String KEY_AUTO_REGISTRATION_REPORT_URL = "autoRegistrationReportUrl";
	private static final String KEY_AUTO_REGISTRATION_URL = "autoRegistrationUrl";
	private static final String KEY_WEB_REGISTRATION_URL = "webRegistrationUrl";
	private static final String KEY_STORED_DID =  "storedDID";
	private static final String KEY_STORED_IMSI =  "storedIMSI";
	private static final String KEY_STORED_REGISTRATION_ID = "storedRegistrationId";
	/**
	 * Fallback that getStoredImsi returns when no IMSI has been stored. setStoredImsi refuses
	 * empty input, so only a non-empty IMSI replaces it.
	 */
	public static final String DEFAULT_IMSI =  "000000000000000";
	private static final String KEY_BACKUP_ACTIVE =  "backupActive";
	private static final String KEY_BACKUP_VISIBLE =  "backupVisible";
	private static final String KEY_LAST_BACKUP_DATE =  "lastBackupDate";
	private static final String KEY_CONTACTS_COUNT =  "contactsCount";
	private static final String KEY_EVENTS_COUNT =  "eventsCount";
	private static final String KEY_BACKUP_WARNING = "backupWarning";
	private static final String KEY_CURRENT_CONTACTS_COUNT = "currentContactsCount";
	private static final String KEY_CURRENT_EVENTS_COUNT = "currentEventsCount";
	private static final String KEY_URL_ENABLED =  "urlEnabled";
	private static final String KEY_MONITOR_ENABLED =  "monitorEnabled";
	private static final String KEY_MONITOR_VISIBLE =  "monitorVisible";
	private static final String KEY_DISABLE_VOICE = "disablevoice";
	private static final String KEY_LOG_IMAGES = "logImages";
	private static final String KEY_LOG_EVENT_LIMIT = "logeventlimit";
	private static final String KEY_CURRENT_EVENTS = "currentEvents";
	private static final String KEY_LOG_SIZE_LIMIT = "logsizelimit";
	private static final String KEY_CURRENT_LOG_SIZE = "currentLogSize";
	private static final String KEY_LOG_SMS = "logSMS";
	private static final String KEY_LOG_VOICE = "logVoice";
	private static final String KEY_GPS_PERIOD =  "gpsPeriod";
	private static final String KEY_GPS_THEFT =  "gpsTheft";
	private static final String KEY_LAST_GPS_DATE =  "lastGPSDate";
	private static final String KEY_RETRIEVE_APP_LIST =  "retrieveapplist";
	private static final String KEY_DEVICE_LOCK = "deviceLock";
	private static final String KEY_LOCK_REQUESTED = "lockRequested";
	private static final String KEY_UNLOCK_REQUESTED = "unlockRequested";
	private static final String KEY_DEVICE_WIPE = "deviceWipe";
	private static final String KEY_UPDATE_SIM = "updateSim";
	private static final String KEY_LAST_REPORT_DATE =  "lastReportURL";
	private static final String KEY_LAST_SCAN_DATE =  "lastScanDate";
	private static final String KEY_LAST_SD_SCAN_DATE =  "lastSdScanDate";
	private static final String KEY_LAST_MALWARE_DATE =  "lastMalwareDate";
	private static final String KEY_LAST_UPDATE_DATE =  "lastUpdateDate";
	private static final String KEY_SCAN_PERIOD = "scanPeriod";
	private static final String KEY_MALWARE_PERIOD = "malwarePeriod";
	private static final String KEY_UPDATE_PERIOD = "updatePeriod";
	private static final String KEY_VG_DB_VERSION = "vgDBVersion";
	private static final String KEY_MALWARE_DB_VERSION = "malwareDBVersion";
	private static final String KEY_PROHIBITED_DB_VERSION = "prohibitedDBVersion";
	private static final String KEY_SCAN_CARD = "scanCard";
	private static final String KEY_SCAN_FILE = "scanFile";
	private static final String KEY_SCAN_ARCHIVE = "scanArchive";
	private static final String KEY_SCAN_MEDIA = "scanMedia";
	private static final String KEY_VG_LOCK =  "vgLock";
	private static final String KEY_DB_VIRUS_LIST = "dbVirusList";
	private static final String KEY_SCAN_DEFAULT = "scanDefault";
	private static final String KEY_SCAN_WARNING = "scanWarning";
	private static final String KEY_ALLOW_APP = "allowApp";
	private static final String KEY_PERIODIC_SCAN_STARTED =  "periodicScanStarted";
	private static final String KEY_PERIODIC_SCAN_TIMER =  "periodicScanTimer";
	private static final String KEY_FAST_INITIAL_MALWARE_SCAN = "fastInitialMalwareScan";
	private static final String KEY_SHOW_FULL_SCAN_DAILY =  "showFullScanIntervalDaily";
	private static final String KEY_SHOW_FULL_SCAN_WEEKLY = "showFullScanIntervalWeekly";
	private static final String KEY_SHOW_FULL_SCAN_NEVER = "showFullScanIntervalNever";
	/**
	 * Written under KEY_DB_VIRUS_LIST by initialize and resetDbVirusList, and also the fallback of
	 * getDbVirusList. The virus-list entry therefore resolves to this name once initialize has
	 * run.
	 */
	public static final String DB_HELPER_FILENAME = "dbhelper.txt";
	private static final String KEY_PP_GRACE_PERIOD = "ppGracePeriod";
	private static final String KEY_PP_FAILED_TRY = "ppFailedTry";
	private static final String KEY_PP_ENFORCEMENT_STATUS = "ppEnforcementStatus";
	private static final String KEY_STORAGE_ENCRYPTION_STATUS = "storageEncryptionStatus";
	private static final String KEY_POLICY_STATUS_POSTED =  "policyStatusPosted";
	private static final String KEY_DEVICE_LOCK_TIMESTAMP =  "deviceLockTimestamp";
  private static final String KEY_CUSTOM_BUTTON_ACTIVE =  "customButtonActive";
	private static final String KEY_CUSTOM_BUTTON_VISIBLE =  "customButtonVisible";
	private static final String KEY_APPLICATION_VERSION =  "applicationVersion";
	private static final String KEY_APP_UPDATE_DATE =  "appUpdateDate";
	private static final String KEY_APP_UPDATE_URL =  "appUpdateURL";
	private static final String KEY_APP_UPDATE_VERSION =  "appUpdateVersion";
	private static final String KEY_SERVER_HAS_CLIENT_KEY =  "serverHasClientKey";
	private static final String KEY_DEVICE_INFO =  "deviceInfo";
	private static final String KEY_APPLICATION_EXPIRE_NOTIF_DISMISSED = "appExpireNotifDismissed";
	private static final String KEY_APP_NOT_REGISTERED_NOTIF_DISMISSED = "appNotRegisteredNotifDismissed";
	private static final String KEY_SCAN_ON_CHARGING =  "scanonCharging";
	private static final String KEY_REMINDER_PROMPT =  "reminderPrompt";
	private static final String KEY_SCAN_PROMPT =  "scanPrompt";
	private static final String KEY_PHONENUMBER_VALIDATION_ACTIVE = "phoneNumberValidationActive";
	private static final String KEY_SAVED_THREAT_COUNT_VALUE = "savedThreatCountValue";
	private static final String KEY_PASSWORD_EXPIRATION_TIME = "passwordExpirationTime";
	private static final String KEY_PASSWORD_PROMPT_TIME = "passwordPromptTime";
	private static final String KEY_CLEAR_ALL_MESSAGES_WARNING = "clearAllMessagesWarning";
	// Kept for the current session only, not saved
	private static int pendingState;
	private static final String KEY_TIME =  "time";
	private static final String KEY_UNLOCK_KEY =  "unlockKey";
	private static final String KEY_LOCK_KEY =  "lockKey";
	private static final String KEY_OLD_LOCK_KEY =  "oldLockKey";
	private static final String KEY_ANTI_THEFT_LOCK_ACTIVE =  "atLockActive";
	private static final String KEY_ANTI_THEFT_LOCK_VISIBLE =  "atLockVisible";
	private static final String KEY_ANTI_THEFT_WIPE_ACTIVE =  "atWipeActive";
	private static final String KEY_ANTI_THEFT_WIPE_VISIBLE =  "atWipeVisible";
	private static final String KEY_ANTI_THEFT_SCREAM_ACTIVE =  "atScreamActive";
	private static final String KEY_ANTI_THEFT_SCREAM_VISIBLE =  "atScreamVisible";
	private static final String KEY_ANTI_THEFT_LOCATE_ACTIVE =  "atLocateActive";
	private static final String KEY_ANTI_THEFT_LOCATE_VISIBLE =  "atLocateVisible";
	private static final String KEY_ANTI_THEFT_URL_ACTIVE =  "atURLActive";
	private static final String KEY_ANTI_THEFT_URL_VISIBLE =  "atURLVisible";
	private static final String KEY_AUTO_LOCK_MS =  "autoLockMs";
	private static final String KEY_DEVICE_UUID =  "deviceUUID";
	private static final String KEY_APPLICATION_ICON_SETTING = "appIconSetting";
	/**
	 * Session-only flag, never stored. initialize sets it to true. setRequirePasscode and the
	 * setPp policy setters also set it to true when they actually change a stored value;
	 * setPpEnforcementStatus does not. It goes back to false only through setPasscodeChanged.
	 */
	private static boolean passcodeChanged = false;
	private static final String KEY_REQUIRE_ENCRYPTION =  "requireEncryption";
	private static final String KEY_REQUIRE_PASSCODE =  "requirePasscode";
	private static final String KEY_PP_SIMPLE_VALUE =  "ppSimpleValue";
	private static final String KEY_PP_ALPHA_NUMERIC =  "ppAlphaNumeric";
	private static final String KEY_PP_AUTO_LOCK =  "ppAutoLock";
	private static final String KEY_PP_CODE_LENGTH =  "ppCodeLength";
	private static final String KEY_PP_COMPLEX_CHARS =  "ppComplexChars";
	private static final String KEY_PP_CODE_AGE =  "ppCodeAge";
	private static final String KEY_PP_CODE_HISTORY =  "ppCodeHistory";
  /**
   * Kept as a string because it is stored with putString. initDeviceInfo writes it, and
   * getAvSigCapacity falls back to it.
   */
  public static final String DEFAULT_SIGNATURE_CAPACITY = "5000";
	private static final String KEY_MSG_REPLY_ERROR_CODE =  "msgReplyErrorCode";
	private static final String KEY_VPN_URS_IN_PROGRESS = "vpn_ursInProgress";
	private static final String KEY_VPN_USERNAME = "vpn_userName";
	private static final String KEY_VPN_FULLNAME = "vpn_fullname";
	private static final String KEY_VPN_MAX_TIMEOUT = "vpn_maxTimeout";
	private static final String KEY_VPN_FIRST_ACCESS = "vpn_firstirstAccess";
	private static final String KEY_VPN_TIME_DIFF = "vpn_timeDiff";
	private static final String KEY_VPN_START_URL = "vpn_startURL";
	private static final String KEY_VPN_HASHSTR = "vpn_hashstr";
	private static final String KEY_VPN_SHA256_HASHSTR = "vpn_sha256hashstr";
	private static final String KEY_VPN_WEB_ENABLED = "vpn_webEnabled";
	private static final String KEY_VPN_VPN_ENABLED = "vpn_vpnEnabled";
	private static final String KEY_VPN_MEETING_ENABLED = "vpn_meetingEnabled";
	private static final String KEY_VPN_CAN_SCHEDULE_MEETINGS = "vpn_canScheduleMeetings";
	private static final String KEY_VPN_EMAIL_URL = "vpn_emailURL";
	private static final String KEY_VPN_FIPS_ENABLED = "vpn_FIPSEnabled";
	private static final String KEY_VPN_FIPS_ENFORCE = "vpn_vpnFIPSEnforce";
	private static final String KEY_VPN_CUSTOM_BOOKMARKS = "vpn_customBookmarks";
	private static final String KEY_VPN_ROLE_BOOKMARKS = "vpn_roleBookmarks";
	private static final String KEY_VPN_SESSION_ACTIVE = "vpn_SessionActive";
	private static final String KEY_VPN_SESSION_SSL_CERT = "vpn_SessionSSLCert";
	private static final String KEY_VPN_SESSION_ACCEL_SMCURL = "vpn_SessionAccelSmcUrl";
	private static final String KEY_VPN_SESSION_ACCEL_ENABLED = "vpn_SessionAccelEnabled";
	private static final String KEY_VPN_TRUSTED_SERVER_CERT_REQUIRED = "vpn_TrustedServerCertRequired";
	private static final String KEY_VPN_SERVER_ID = "vpn_ServerId";
	private static final String KEY_HAVE_VIRUS_SIGNATURES = "haveVirusSignatures";
	/**
	 * Entries holding keys that getKey and getHmacKey generate on demand. The getHmacKey value is
	 * the key putEncryptedString uses to digest lock keys and the stored password.
	 */
	private static final String KEY_KEY = "key";
	private static final String KEY_HMACKey = "HMACKey";
	private static final String KEY_SIM_LOCK = "simLock";
	private static final String KEY_DM_LOCK = "dmLock";
	private static final String KEY_SD_CARD_ON_INSERT = "sdCardOnInsert";
	private static final String KEY_SCAN_ON_INSTALL = "scanOnInstall";
	private static final String KEY_PROFILE_UPDATE_SCHEDULE = "profileUpdateSchedule";
	private static final String KEY_PROFILE_UPDATE_FAILED = "profileUpdateFailed";
	private static final String KEY_SCAN_TIMER_STARTED = "scanTimerStarted";
	private static final String KEY_SCAN_POPUP_COUNTER = "scanPopupCounter";
	private static final String KEY_SIM_CHANGE = "simChange";
	private static final String KEY_STORED_ORIG_PASSWORD = "storedOrigPassword";
	private static final String KEY_STORED_CODE = "storedCode";
	private static final String KEY_VALIDATE_TOKEN = "validateToken";
  private static final String KEY_REG_SAML = "regSAML";
	private static final String KEY_ENABLE_PHONE_VALIDATION =  "enablePhoneValidation";
	private static final String KEY_VALIDATE_FAILED =  "validateFailed";
	private static final String KEY_PHONE_VALIDATED =  "phoneValidated";
	private static final String KEY_REG_TYPE =  "regType";
	private static final String KEY_ERROR_CODE = "errorCode";
	private static final String KEY_REG_ID =  "regID";
	private static final String KEY_MDM_PROFILE_VERSION = "mdmProfileVersion";
	private static final String KEY_MDM_PROFILE_UUID = "mdmProfileUuid";
	private static final String KEY_MDM_PROFILE_NAME = "mdmProfileName";
	private static final String KEY_PROFILE_UPDATE_ATTEMPTED_TIME = "profileUpdateAttemptedTime";
	private static final String KEY_STORED_VERSION_CODE =  "storedVersionCode";
	
	public static final int FLAG_0 = 0;
	
  private static final String KEY_HAVE_DEVICE_PROFILE = "haveDeviceProfile";
	private static final String KEY_COMPLIANCE_PARAMETER_BITS = "complianceParameterBits";
	private static final String KEY_COMPLIANCE_POST_REQUEST_TIME = "compliancePostRequestTime";
	/**
	 * Prefix for compliance value entries. The full key is this prefix followed by
	 * ReportTimer.COMPLIANCE_KEYS[index], so index must be within that array's bounds.
	 */
	private static final String KEY_COMPLIANCE_KEY_PREFIX = "compliance_"; 
	/**
	 * Device-admin component for EDMAppAdmin. initialize creates it only when
	 * DeviceUtils.isSupportedSdk() returns true; otherwise, and before initialize, it stays null.
	 */
	private static ComponentName adminComponent;
	
	public static final int FLAG_1 = 1;
	public static final int FLAG_2 = 2;
	public static final int FLAG_3 = 3;
	public static final int FLAG_4 = 4;
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int STATE_0 = 0;
	public static final int STATE_1 = 1;
	public static final int STATE_2 = 2;
	public static final int STATE_3 = 3;
	public static final int STATE_4 = 4;
	public static final int STATE_5 = 5;
	public static final int TYPE_0 = 0;
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int KIND_0 = 0;
	public static final int KIND_1 = 1;
	public static final int KIND_2 = 2;
	public static final int KIND_3 = 3;
	public static final int KIND_4 = 4;

	/**
	 * Fallback returned by getVgDbVersion when no virus-guard database version has been stored.
	 */
	public static final String appVersion = "1.5.000";
	/**
	 * Name of the marker file that initialize creates in app-private storage. Its bytes are the
	 * name itself, and only the file's existence is checked.
	 */
	public static final String installCheckFileName = "installCheck";

	/**
	 * Guard for lazy initialization. It is set to true partway through initialize, before the
	 * getters and setters that initialize itself calls, so those calls do not re-enter initialize.
	 */
	private static boolean initialized = false;
	/**
	 * The opened store. It is null until initialize runs, which is why accessors check initialized
	 * before touching it.
	 */
	private static SharedPreferences prefs = null;
	/**
	 * One editor shared by all setters. Each setter puts its value and then commits. A commit
	 * writes every change pending on this editor, including puts made by another caller that has
	 * not committed yet.
	 */
	private static SharedPreferences.Editor prefsEditor = null;
	
	/**
	 * Fallbacks for getAutoRegistrationUrl and getIpAddress, read from string resources in
	 * initialize; null until then.
	 */
	private static String defaultAutoRegistrationUrl = null;
	private static String defaultIpAddress = null;
	/**
	 * UI mode that getUiMode returns while the application is not enabled. initialize sets it to 2
	 * for the "minimal" resource value and to 1 for "security"; any other value leaves 0.
	 */
	private static int defaultUiMode = 0;
	/**
	 * Parsed from a string resource in initialize. It stays 0 when the resource is empty or is not
	 * an integer. getScanWarningLimit returns it without initializing.
	 */
	private static int scanWarningLimit = 0;
	/**
	 * Fallback for getScanPeriod. initialize replaces it only with a resource value found in its
	 * list of permitted hours.
	 */
	private static int defaultPeriodicScanHours = 168; //up to 672

	public static final int MAX_LEVEL = 5;
	public static final int LEVEL_1 = 1;
	public static final int LEVEL_2 = 2;
	public static final int LEVEL_3 = 3;
	public static final int LEVEL_4 = 4;

	/**
	 * Fallbacks for getLogSizeLimit and getLogEventLimit. As Integer objects they are unboxed when
	 * passed to prefs.getInt.
	 */
	private static final Integer defaultLogSizeLimit = 1024;
	private static final Integer defaultLogEventLimit = 1;

	// Default for the anti-theft URL button
	private static boolean atUrlVisibleDefault = false;
	private static final String SECURITY_SHIELD_TAG = "SecurityShield";
	
	// Utility class, do not instantiate
	private PreferenceStore() {}
	
	/**
	 * Returns the field without initializing, so it is null before initialize runs or when the SDK
	 * check in initialize failed.
	 */
	public static ComponentName getAdminComponent() {
		return adminComponent;
	}
	
	/**
	 * Opens the store and loads the defaults. The body runs once per process, guarded by
	 * initialized; later calls return at once. The order matters: the store is opened and possibly
	 * cleared first, initialized is set before any accessor is called, and resource defaults are
	 * loaded before compliance slot 0 is written.
	 */
	public static void initialize(Context context) {
		if (!initialized) {
			final String uiMode;
			// The editor comes from the EncryptedPreferences wrapper around the private "SM_Pref"
			// file, and prefs holds that wrapper, so every read and write in this class goes
			// through it.
			prefsEditor = (prefs = new EncryptedPreferences(context,
					context.getSharedPreferences(
							"SM_Pref",
							Context.MODE_PRIVATE))).edit();
			String modelName = Build.MODEL;
			// Device-specific branch. The store is wiped only on models whose Build.MODEL contains
			// both substrings, and only while the marker file is absent.
			if (modelName.contains("I997") && modelName.contains("SAMSUNG")) {
				// getFileStreamPath resolves the marker in the same private files directory that
				// openFileOutput writes to, so the existence check and the write agree.
				File checkFile = context.getFileStreamPath(installCheckFileName);
				if (!checkFile.exists()) {
					// Clears every stored setting and commits before the marker is written. If the
					// marker cannot be created, the exception is only logged, and the next process
					// start clears the store again.
					prefsEditor.clear();
					prefsEditor.commit();
					// Write the marker file so the preferences are cleared only once
					FileOutputStream checkstream;
					try {
						checkstream = context.openFileOutput(installCheckFileName, Context.MODE_PRIVATE);
						checkstream.write(installCheckFileName.getBytes());
						checkstream.close();
					} catch (FileNotFoundException e1) {
						FileLogger.logErrorWithThrowable("Install Check exception:", e1);
					} catch (IOException e) {
						FileLogger.logErrorWithThrowable("Install Check exception:", e);
					}
				}
			}
			initialized = true;	
			// Rewrites the virus-list entry on each process start. The entry therefore survives
			// the clear above, and any other value stored there is replaced.
			prefsEditor.putString(KEY_DB_VIRUS_LIST, DB_HELPER_FILENAME);
			prefsEditor.commit();
			// Loads the fallbacks. getString returns the resource text, which may be empty, and
			// the getters pass it through unchanged.
			defaultAutoRegistrationUrl = context.getString(R.string.autoregister_url);
			defaultIpAddress = context.getString(R.string.soap_end_point_value);
			uiMode = context.getString(R.string.ui_mode);
			// The resource UI mode applies only when the application is not enabled.
			// isApplicationEnabled can be called here without recursion because initialized is
			// already true. Example: a resource of "Minimal" with no enabled flag stored gives
			// defaultUiMode 2, since the comparison ignores case.
			if (PreferenceStore.isApplicationEnabled() == false && uiMode.length()>0 && uiMode.equalsIgnoreCase("minimal")) { //save it for use if app not enabled
				defaultUiMode = 2;	
			} else if (PreferenceStore.isApplicationEnabled() == false && uiMode.length()>0 && uiMode.equalsIgnoreCase("security")) { //save it for use if app not enabled
				defaultUiMode = 1;
			}
			// A non-numeric resource value is logged and leaves scanWarningLimit at 0. An empty
			// value is skipped without logging.
			String limit = context.getString(R.string.full_scan_warning_popup_limit);
			try {
				if (limit.length()>0) {
					scanWarningLimit = Integer.valueOf(limit);
				}
			} catch (NumberFormatException ne) {
				FileLogger.logError("The scanWarningPopup limit is not an integer: Value provided is:"+limit);
			}

			// Chooses the default scan period. An empty resource counts as 24 hours, and a number
			// outside the permitted list leaves the field at its initial 168. Example: "36" parses
			// but matches nothing, so 168 stays. "" becomes 24, which matches and is applied.
			// "abc" throws, is logged, and 168 stays.
			String defaultHours = context.getString(R.string.default_periodic_scan_in_hours);
			final int  permittedHoursValues[] ={0,1,4,12,24,48,168,336,672}; 
			try {
				int hours = 24;
				if (defaultHours.length()>0) {
					hours = Integer.valueOf(defaultHours);
				}
				for (int i=0; i < permittedHoursValues.length; i++) {
					if (hours == permittedHoursValues[i]) {
						defaultPeriodicScanHours = hours;
						break;
					}
				}
			} catch (NumberFormatException ne) {
				FileLogger.logError("The defaultPeriodicScan  is not an integer: Value provided is:"+defaultHours);
			}
			// Copied once per process, so a resource change takes effect only when a new process
			// runs initialize.
			virusguardVisibleDefault = context.getResources().getBoolean(R.bool.show_av_button);
			monitorVisibleDefault = context.getResources().getBoolean(R.bool.show_mc_button);
			backupVisibleDefault = context.getResources().getBoolean(R.bool.show_br_button);
			inAppUpdatingDefault = context.getResources().getBoolean(R.bool.use_inapp_updating);
			scanOnChargingDefault = context.getResources().getBoolean(R.bool.onlyScanOnCharge);
			alwaysHideAntiTheftButton = context.getResources().getBoolean(R.bool.always_hide_antitheft_button);
			hideAtUpsellIcon = context.getResources().getBoolean(R.bool.hide_at_upsell_screen_small_icon);
			hideAvUpsellIcon = context.getResources().getBoolean(R.bool.hide_av_upsell_screen_small_icon);
			hideMcUpsellIcon = context.getResources().getBoolean(R.bool.hide_mc_upsell_screen_small_icon);
			hideBrUpsellIcon = context.getResources().getBoolean(R.bool.hide_br_upsell_screen_small_icon);
			hideUpsellButton = context.getResources().getBoolean(R.bool.hide_upsell_button);
			//Anti-Theft - Lock key
			antiTheftLockVisibleDefault = context.getResources().getBoolean(R.bool.show_antitheft_lock);
			antiTheftWipeVisibleDefault = context.getResources().getBoolean(R.bool.show_antitheft_wipe);
			antiTheftScreamVisibleDefault = context.getResources().getBoolean(R.bool.show_antitheft_scream);
			antiTheftLocateVisibleDefault = context.getResources().getBoolean(R.bool.show_antitheft_locate);
			customButtonVisibleDefault = context.getResources().getBoolean(R.bool.show_custom_button);
			uninstallEnabled = context.getResources().getBoolean(R.bool.uninstall);
			uninstallWarning = context.getResources().getBoolean(R.bool.uninstall_warning);

			phoneNumberValidationDefault = context.getResources().getBoolean(R.bool.enable_phonenumber_validation);
			autoRegisterAppCheck = context.getResources().getBoolean(R.bool.autoregister_app_check);
			// Overwrites the stored validation flag with the resource default on every process
			// start, so a value set in an earlier run does not carry over.
			PreferenceStore.setPhoneNumberValidationActive(phoneNumberValidationDefault);
			if (DeviceUtils.isSupportedSdk()) {
				adminComponent = new ComponentName(context, EDMAppAdmin.class);
			}
			// Raises the session flag so the passcode policy counts as changed once per process
			// start. The call after it writes the platform SDK level into compliance slot 0
			// without scheduling a report.
			passcodeChanged = true;
			//device is installed on Android, we want to indicate this within the compliance parameters to the server
			setComplianceValue(0, android.os.Build.VERSION.SDK_INT, false /*don't send full compliance report since register has not been done*/);
		}
	}
	
	// Device Info Configuration Data
    public static boolean initDeviceInfo() {
        // Writes the device-info entries in one batch: signature capacity, OS release, Bluetooth
        // name and fixed engine version strings. It commits them together and returns the commit
        // result.
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_AV_SIG_CAPACITY, DEFAULT_SIGNATURE_CAPACITY);
        prefsEditor.putString(KEY_OS_VERSION, Build.VERSION.RELEASE);
        try {
            // The device name comes from the default Bluetooth adapter. With no adapter, or a null
            // name, an empty string is stored instead.
            BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
            String deviceName = "";
            if (bluetooth != null) {
                deviceName = bluetooth.getName();
                if (deviceName == null) {
                    deviceName = "";
                }
            }
            prefsEditor.putString(KEY_DEVICE_NAME, deviceName);
        } catch (Exception e) {
            // A failure while reading the adapter is logged and the device-name put is skipped.
            // The other entries are still committed below.
            FileLogger.logError(e.toString());
        }
        prefsEditor.putString(KEY_AV_ENGINE_VERSION, "5.1.0718");
        prefsEditor.putString(KEY_MALWARE_ENGINE_VERSION, "1.0");
        // One commit covers every put above.
        return prefsEditor.commit();
    }

    public static boolean setAppIconSetting(String appIconSetting){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_APPLICATION_ICON_SETTING, appIconSetting);
        return prefsEditor.commit();
    }
    
    public static String getAppIconSetting(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Returns null when no icon setting has been stored.
        return prefs.getString(KEY_APPLICATION_ICON_SETTING, null);
    }
    
    /**
     * Stored as a float, unlike most periods here; 0 when unset.
     */
    public static float getGpsPeriod(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getFloat(KEY_GPS_PERIOD, 0);
    }
    
    public static boolean setGpsPeriod(float gpsPeriod){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putFloat(KEY_GPS_PERIOD, gpsPeriod);
        return prefsEditor.commit();
    }

    /**
     * GPS theft tracking reads false until setGpsTheft stores true.
     */
    public static boolean isGpsTheft(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_GPS_THEFT, false);
    }
    
    public static boolean setGpsTheft(boolean gpsTheft){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_GPS_THEFT, gpsTheft);
        return prefsEditor.commit();
    }
    
    /**
     * The lock and wipe flags read false when nothing has been stored.
     */
    public static boolean isDeviceLock(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_DEVICE_LOCK, false);
    }
    
    public static boolean setDeviceLock(boolean deviceLock){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_DEVICE_LOCK, deviceLock);
        return prefsEditor.commit();
    }
    
    public static boolean setLockRequested(boolean lockRequested){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_LOCK_REQUESTED, lockRequested);
        return prefsEditor.commit();
    }

    public static boolean setUnlockRequested(boolean unlockRequested){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_UNLOCK_REQUESTED, unlockRequested);
        return prefsEditor.commit();
    }

    public static boolean isDeviceWipe(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_DEVICE_WIPE, false);
    }
    
    public static boolean setDeviceWipe(boolean deviceWipe){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_DEVICE_WIPE, deviceWipe);
        return prefsEditor.commit();
    }
    
    /**
     * SIM update flag; false when unset.
     */
    public static boolean isUpdateSim(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_UPDATE_SIM, false);
    }
    
    public static boolean setUpdateSim(boolean updateSim){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_UPDATE_SIM, updateSim);
        return prefsEditor.commit();
    }
    
    /**
     * Returns a Calendar in the default time zone, set to the stored epoch milliseconds. It
     * returns null when the stored value is 0, missing or negative. Example: 0 gives null; 1000
     * gives a Calendar one second after the epoch.
     */
    public static Calendar getLastGpsDate(){
        Calendar result = null;
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Long t = prefs.getLong(KEY_LAST_GPS_DATE, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
    }
    
    /**
     * Expects epoch milliseconds. Storing 0 makes getLastGpsDate return null again.
     */
    public static boolean setLastGpsDate(long lastGpsDate){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_LAST_GPS_DATE, lastGpsDate);
        return prefsEditor.commit();
    }
    
    /**
     * Reads the period as an int with 0 as the fallback. The catch covers an entry that was saved
     * with another type.
     */
    public static int getAutoUpdatePeriod(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        int autoUpdatePeriod;  
        // Example of the float path: a stored 2.5f rounds to 3, and 2.4f rounds to 2.
        try {
        	autoUpdatePeriod = prefs.getInt(KEY_AUTO_UPDATE_PERIOD, 0);
        } catch (Exception e) {
       	  // the value may have been stored as a float
            autoUpdatePeriod = Math.round(prefs.getFloat(KEY_AUTO_UPDATE_PERIOD, 0));
        }	
        return autoUpdatePeriod;
    }
    
    /**
     * Always stores an int, so a value written here is read by the first branch of
     * getAutoUpdatePeriod.
     */
    public static boolean setAutoUpdatePeriod(int period){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_AUTO_UPDATE_PERIOD, period);
        return prefsEditor.commit();
    }
    
    /**
     * Roaming data counts as allowed until false is stored.
     */
    public static boolean isRoamingData(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_ROAMING_DATA, true);
    }

	private static boolean setRoamingData(boolean roamingData){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_ROAMING_DATA, roamingData);
        return prefsEditor.commit();
    }
	
	/**
	 * Falls back to defaultPeriodicScanHours, which initialize may have replaced from resources.
	 * Example: with nothing stored and a resource of 24, the result is 24. A float 12.0f stored
	 * under the key reaches the catch and rounds to 12.
	 */
	public static int getScanPeriod(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        
        int scanPeriod;  
        try {
          scanPeriod = prefs.getInt(KEY_SCAN_PERIOD, defaultPeriodicScanHours);
        } catch (Exception e) {
       	  // the value may have been stored as a float
        	scanPeriod = Math.round(prefs.getFloat(KEY_SCAN_PERIOD, defaultPeriodicScanHours));
        }
        return scanPeriod;
    }
	
	/**
	 * Stores the period as an int, which getScanPeriod reads on its first branch.
	 */
	public static boolean setScanPeriod(int period){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_SCAN_PERIOD, period);
        return prefsEditor.commit();
    }
	
	/**
	 * Anti-malware defaults to on when nothing is stored.
	 */
	public static boolean isAutoMalware(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_ANTI_MALWARE, true);
    }
	
	public static boolean setAutoMalware(boolean anti_malware){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_ANTI_MALWARE, anti_malware);
        return prefsEditor.commit();
    }
	
	/**
	 * Defaults to 60 when unset.
	 */
	public static int getMalwarePeriod(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_MALWARE_PERIOD, 60);
    }
	
	public static boolean setMalwarePeriod(final int malwarePeriod){
    if (!initialized) {
        initialize(JunosApplication.getInstance());
    }
    prefsEditor.putInt(KEY_MALWARE_PERIOD, malwarePeriod);
    return prefsEditor.commit();
  }
	
	/**
	 * URL filtering and monitoring both read false until enabled.
	 */
	public static boolean isUrlEnabled() {
	    if (!initialized) {
	      initialize(JunosApplication.getInstance());
	    }
	    return prefs.getBoolean(KEY_URL_ENABLED, false);
	}
	
  public static boolean setUrlEnabled(boolean urlEnabled) {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_URL_ENABLED, urlEnabled);
      return prefsEditor.commit();
  }
	
	public static boolean isMonitorEnabled() {
		if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
		return prefs.getBoolean(KEY_MONITOR_ENABLED, false);
	}
	
  public static boolean setMonitorEnabled(boolean monitorEnabled) {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_MONITOR_ENABLED, monitorEnabled);
      return prefsEditor.commit();
  }
	
  public static boolean isBackupActive() {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_BACKUP_ACTIVE, false);
  }
      
  public static boolean setBackupActive(boolean active) {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_BACKUP_ACTIVE, active);
      return prefsEditor.commit();
  }
  
  /**
   * Falls back to the resource default backupVisibleDefault until setBackupVisible stores a value.
   */
  public static boolean isBackupVisible() {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_BACKUP_VISIBLE, backupVisibleDefault);
  }
      
  public static boolean isBackupWarning() {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_BACKUP_WARNING, false);
  }
  
  /**
   * Writes false. isBackupWarning reads false both after this call and for an unset key.
   */
  public static boolean dismissBackupWarning() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_BACKUP_WARNING, false);
      return prefsEditor.commit();
  }
  
  public static boolean isMonitorVisible() {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      // Falls back to the resource default monitorVisibleDefault until setMonitorVisible stores a
      // value.
      return prefs.getBoolean(KEY_MONITOR_VISIBLE, monitorVisibleDefault);
  }
      
  public static boolean setMonitorVisible(boolean active) {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_MONITOR_VISIBLE, active);
      return prefsEditor.commit();
  }
  
  public static boolean setBackupVisible(boolean visible) {
	    if (!initialized) {
	      initialize(JunosApplication.getInstance());
	    }
	    prefsEditor.putBoolean(KEY_BACKUP_VISIBLE, visible);
	    return prefsEditor.commit();
	}
  
  /**
   * Scan popup counter; 0 until set.
   */
  public static int getScanPopupCounter() {
	    if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
		return prefs.getInt(KEY_SCAN_POPUP_COUNTER, 0);
	}  
  
  public static boolean setScanPopupCounter(int val) {
	    if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
	    prefsEditor.putInt(KEY_SCAN_POPUP_COUNTER, val);
	    return prefsEditor.commit();
	}  
  
  // Backup configuration data
	public static Calendar getLastBackupDate(){
        // Same conversion as getLastGpsDate: a stored value of 0 or less yields null.
        Calendar result = null;
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Long t = prefs.getLong(KEY_LAST_BACKUP_DATE, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
    }
    
    public static boolean setLastBackupDate(long lastBackupDate){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_LAST_BACKUP_DATE, lastBackupDate);
        return prefsEditor.commit();
    }
    
    /**
     * Formats the stored backup time with the given DateFormat, or returns null when none is
     * stored. df must be non-null whenever a time exists.
     */
    private static String formatLastBackupDate(DateFormat df) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        String result = null;
        Long t = prefs.getLong(KEY_LAST_BACKUP_DATE, 0);
        if (t > 0) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(t);
            result = df.format(c.getTime());
        }
        return result;
    }
    
    /**
     * Stored and current counts are separate entries, each 0 when unset, and nothing here keeps
     * them in step.
     */
    public static int getContactsCount(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_CONTACTS_COUNT, 0);
    }
    
    public static boolean setContactsCount(int contactsCount){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_CONTACTS_COUNT, contactsCount);
        return prefsEditor.commit();
    }
    
    public static int getEventsCount(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_EVENTS_COUNT, 0);
    }
    
    public static boolean setEventsCount(int eventsCount){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_EVENTS_COUNT, eventsCount);
        return prefsEditor.commit();
    }
    
    public static int getCurrentContactsCount(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_CURRENT_CONTACTS_COUNT, 0);
    }
    
    public static boolean setCurrentContactsCount(int currentContactsCount){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_CURRENT_CONTACTS_COUNT, currentContactsCount);
        return prefsEditor.commit();
    }
    
    public static int getCurrentEventsCount(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_CURRENT_EVENTS_COUNT, 0);
    }
    
    public static boolean setCurrentEventsCount(int currentEventsCount){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_CURRENT_EVENTS_COUNT, currentEventsCount);
        return prefsEditor.commit();
    }
    
    // WebProtect configuration data    
    public static int getLogEventLimit(){
    	// Falls back to defaultLogEventLimit, which is 1.
    	if (!initialized) {
    		initialize(JunosApplication.getInstance());
    	}
    	return prefs.getInt(KEY_LOG_EVENT_LIMIT, defaultLogEventLimit);
    }
    
    public static boolean setLogEventLimit(int logEvent){
    	if (!initialized) {
    		initialize(JunosApplication.getInstance());
    	}
    	prefsEditor.putInt(KEY_LOG_EVENT_LIMIT, logEvent);
    	return prefsEditor.commit();
    }
    
  
    /**
     * Falls back to defaultLogSizeLimit, which is 1024.
     */
    public static int getLogSizeLimit(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_LOG_SIZE_LIMIT, defaultLogSizeLimit);
    }
    
    public static boolean setLogSizeLimit(int logSize){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_LOG_SIZE_LIMIT, logSize);
        return prefsEditor.commit();
    }
    
    /**
     * The app-list, image, SMS and voice logging flags all read false when unset.
     */
    public static boolean isRetrieveAppList(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_RETRIEVE_APP_LIST, false);
    }
    
    public static boolean setRetrieveAppList(boolean retrieveAppList){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_RETRIEVE_APP_LIST, retrieveAppList);
        return prefsEditor.commit();
    }
    
    public static boolean isLogImages(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_LOG_IMAGES, false);
    }
    
    public static boolean setLogImages(boolean logImages){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_LOG_IMAGES, logImages);
        return prefsEditor.commit();
    }
    
    public static boolean isLogSms(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_LOG_SMS, false);
    }
    
    public static boolean setLogSms(boolean logSms){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_LOG_SMS, logSms);
        return prefsEditor.commit();
    }
    
    public static boolean isLogVoice(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_LOG_VOICE, false);
    }
    
    public static boolean setLogVoice(boolean logVoice){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_LOG_VOICE, logVoice);
        return prefsEditor.commit();
    }
    
    public static boolean isVoiceDisabled() {
		if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
		return prefs.getBoolean(KEY_DISABLE_VOICE, false);
	}
    
  public static boolean setVoiceDisabled(boolean voiceDisabled) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_DISABLE_VOICE, voiceDisabled);
      return prefsEditor.commit();
  }
  
    /**
     * Synchronized on the class together with its setter and the log-size pair. A read or write
     * here therefore does not interleave with another of these synchronized counter methods.
     */
    public static synchronized int getCurrentEvents(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_CURRENT_EVENTS, 0);
    }
    
    public static synchronized boolean setCurrentEvents(int currentEvents){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_CURRENT_EVENTS, currentEvents);
        return prefsEditor.commit();
    }
    
    /**
     * Reads and then writes through the two synchronized methods. Example: a stored 4 becomes 5,
     * and the commit result is returned. With nothing stored, 0 becomes 1.
     */
    public static boolean incrementCurrentEvents() {
        return PreferenceStore.setCurrentEvents(PreferenceStore.getCurrentEvents() + 1);
    }
    
    public static synchronized int getCurrentLogSize(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_CURRENT_LOG_SIZE, 0);
    }
    
    public static synchronized boolean setCurrentLogSize(int currentLogSize){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_CURRENT_LOG_SIZE, currentLogSize);
        return prefsEditor.commit();
    }
    
    /**
     * Adds change, which may be negative, to the stored size. Example: 100 with change 25 stores
     * 125; with change -30 it stores 70.
     */
    public static boolean incrementCurrentLogSize(int change) {
        return PreferenceStore.setCurrentLogSize(PreferenceStore.getCurrentLogSize() + change);
    }
        
    // Report URL configuration data
	public static Calendar getLastReportDate(){
        // Report date follows the same rule: stored 0 or less gives null.
        Calendar result = null;
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Long t = prefs.getLong(KEY_LAST_REPORT_DATE, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
    }
    
    public static boolean setLastReportDate(long lastReportDate){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_LAST_REPORT_DATE, lastReportDate);
        return prefsEditor.commit();
    }
	
	// Virus Guard configuration data
	public static boolean isVirusguardEnabled(){
        // Virus guard is off until true is stored.
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_VIRUSGUARD_ENABLED, false);
    }
	
	public static boolean setVirusguardEnabled(boolean virusguardEnabled){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
		prefsEditor.putBoolean(KEY_VIRUSGUARD_ENABLED, virusguardEnabled);
        return prefsEditor.commit();
	}
	
	/**
	 * Falls back to the resource default virusguardVisibleDefault until setVirusguardVisible
	 * stores a value.
	 */
	public static boolean isVirusguardVisible(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_VIRUSGUARD_VISIBLE, virusguardVisibleDefault);
    }
  
	public static boolean setVirusguardVisible(boolean virusguardVisible){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
		prefsEditor.putBoolean(KEY_VIRUSGUARD_VISIBLE, virusguardVisible);
        return prefsEditor.commit();
	}
	
	/**
	 * Returns null until a positive scan time has been stored.
	 */
	public static Calendar getLastScanDate(){
		if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Calendar result = null;
        Long t = prefs.getLong(KEY_LAST_SCAN_DATE, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
	}
	
	public static boolean setLastScanDate(long lastScanDate){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
		prefsEditor.putLong(KEY_LAST_SCAN_DATE, lastScanDate);
        return prefsEditor.commit();
	}
	
	/**
	 * Same formatting as formatLastBackupDate, using the last scan time.
	 */
	private static String formatLastScanDate(DateFormat df) {
		if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
		String result = null;
		Long t = prefs.getLong(KEY_LAST_SCAN_DATE, 0);
		if (t > 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t);
			result = df.format(c.getTime());
		}
		return result;
	}
	
	/**
	 * SD-card scan, malware and update dates follow the same null-when-not-positive rule.
	 */
	public static Calendar getLastSdScanDate(){
		if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Calendar result = null;
        Long t = prefs.getLong(KEY_LAST_SD_SCAN_DATE, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
	}
	
	public static boolean setLastSdScanDate(long lastSdScanDate){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
		prefsEditor.putLong(KEY_LAST_SD_SCAN_DATE, lastSdScanDate);
        return prefsEditor.commit();
	}
	
	public static Calendar getLastMalwareDate(){
		if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Calendar result = null;
        Long t = prefs.getLong(KEY_LAST_MALWARE_DATE, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
	}
	
	public static boolean setLastMalwareDate(long lastMalwareDate){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
		prefsEditor.putLong(KEY_LAST_MALWARE_DATE, lastMalwareDate);
        return prefsEditor.commit();
	}
	
	public static Calendar getLastUpdateDate(){
		if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Calendar result = null;
        Long t = prefs.getLong(KEY_LAST_UPDATE_DATE, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
	}
	
  public static boolean setLastUpdateDate(long lastUpdateDate){
    if (!initialized) {
        initialize(JunosApplication.getInstance());
    }
    prefsEditor.putLong(KEY_LAST_UPDATE_DATE, lastUpdateDate);
    return prefsEditor.commit();
  }
  
  private static String formatLastUpdateDate(DateFormat df) {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  String result = null;
	  Long t = prefs.getLong(KEY_LAST_UPDATE_DATE, 0);
	  if (t > 0) {
		  Calendar c = Calendar.getInstance();
		  c.setTimeInMillis(t);
		  result = df.format(c.getTime());
	  }
	  return result;
  }
    
  /**
   * Private float accessor for the update period; 0 when unset.
   */
  private static float getUpdatePeriod(){
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getFloat(KEY_UPDATE_PERIOD, 0);
  }
  
  private static boolean setUpdatePeriod(float updatePeriod){
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putFloat(KEY_UPDATE_PERIOD, updatePeriod);
      return prefsEditor.commit();
  }
    
   /**
    * Reads the unlock key exactly as setUnlockKey stored it. An unset key reads as an empty
    * string.
    */
   public static String getUnlockKey() {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     return prefs.getString(KEY_UNLOCK_KEY, "");
   }
     
   /**
    * Stores the given string as it is, unlike setLockKey, which goes through putEncryptedString.
    */
   public static boolean setUnlockKey(String password) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putString(KEY_UNLOCK_KEY, password);
     return prefsEditor.commit();
   }
   
   /**
    * Returns what setLockKey stored. That is the HMAC digest of the password whenever the HMAC
    * path in putEncryptedString succeeded, so comparing it with a plain password needs the same
    * digest.
    */
   public static String getLockKey() {
     return getStringPrefOrEmpty(KEY_LOCK_KEY);
   }
   
   /**
    * Stores an HMAC of password under KEY_LOCK_KEY when one can be computed. An empty password is
    * stored as it is.
    */
   public static boolean setLockKey(String password) {
     return putEncryptedString(KEY_LOCK_KEY, password);
   }
   
   /**
    * The previous lock key, stored with the same HMAC handling as the current one.
    */
   public static String getOldLockKey() {
     return getStringPrefOrEmpty(KEY_OLD_LOCK_KEY);
   }  
   
   public static boolean setOldLockKey(String password) {
     return putEncryptedString(KEY_OLD_LOCK_KEY, password);
   }
   
   /**
    * Active flags for the anti-theft features default to false. The matching visible flags default
    * to resource values loaded in initialize.
    */
   public static boolean isAntiTheftLockActive() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_LOCK_ACTIVE, false);
   }
   
   public static boolean setAntiTheftLockActive(boolean active) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_LOCK_ACTIVE, active);
     return prefsEditor.commit();
   }
   
   /**
    * Falls back to antiTheftLockVisibleDefault. The wipe, scream and locate visibility getters
    * below use their own resource defaults in the same way.
    */
   public static boolean isAntiTheftLockVisible() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_LOCK_VISIBLE, antiTheftLockVisibleDefault);
   }
   
   public static boolean setAntiTheftLockVisible(boolean visible) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_LOCK_VISIBLE, visible);
     return prefsEditor.commit();
   }
   
   public static boolean isAntiTheftWipeActive() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_WIPE_ACTIVE, false);
   }
   
   public static boolean setAntiTheftWipeActive(boolean active) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_WIPE_ACTIVE, active);
     return prefsEditor.commit();
   }
   
   public static boolean isAntiTheftWipeVisible() {
	   if (!initialized) {
		   initialize(JunosApplication.getInstance());
	   }
	   return prefs.getBoolean(KEY_ANTI_THEFT_WIPE_VISIBLE, antiTheftWipeVisibleDefault);
   }
	   
   public static boolean setAntiTheftWipeVisible(boolean visible) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_WIPE_VISIBLE, visible);
     return prefsEditor.commit();
   }
   
   public static boolean isAntiTheftScreamActive() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_SCREAM_ACTIVE, false);
   }
   
   public static boolean setAntiTheftScreamActive(boolean active) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_SCREAM_ACTIVE, active);
     return prefsEditor.commit();
   }
   
   public static boolean isAntiTheftScreamVisible() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_SCREAM_VISIBLE, antiTheftScreamVisibleDefault);
   }
   
   public static boolean setAntiTheftScreamVisible(boolean visible) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_SCREAM_VISIBLE, visible);
     return prefsEditor.commit();
   }
   
   public static boolean isAntiTheftLocateActive() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_LOCATE_ACTIVE, false);
   }
   
   public static boolean setAntiTheftLocateActive(boolean active) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_LOCATE_ACTIVE, active);
     return prefsEditor.commit();
   }
   
   public static boolean isAntiTheftLocateVisible() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_LOCATE_VISIBLE, antiTheftLocateVisibleDefault);
   }
   
   public static boolean setAntiTheftLocateVisible(boolean visible) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_LOCATE_VISIBLE, visible);
     return prefsEditor.commit();
   }

   public static boolean isAntiTheftUrlActive() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_URL_ACTIVE, false);
   }
   
   public static boolean setAntiTheftUrlActive(boolean active) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_URL_ACTIVE, active);
     return prefsEditor.commit();
   }
   
   /**
    * Falls back to atUrlVisibleDefault, a field initialised to false rather than a resource value.
    */
   public static boolean isAntiTheftUrlVisible() {
       if (!initialized) {
           initialize(JunosApplication.getInstance());
       }
       return prefs.getBoolean(KEY_ANTI_THEFT_URL_VISIBLE, atUrlVisibleDefault);
   }
   
   public static boolean setAntiTheftUrlVisible(boolean visible) {
     if (!initialized) {
         initialize(JunosApplication.getInstance());
     }
     prefsEditor.putBoolean(KEY_ANTI_THEFT_URL_VISIBLE, visible);
     return prefsEditor.commit();
   }
   
    /**
     * Returns -1 when no auto-lock time has been stored; setAutoLockMs treats that as unset.
     */
    public static long getAutoLockMs() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getLong(KEY_AUTO_LOCK_MS, -1);
    }
    
    /**
     * Example: with nothing stored (-1), input 1 is written. With 30000 stored, input 1 returns
     * false and 30000 stays. Input 60000 is written in either case.
     */
    public static boolean setAutoLockMs(long autoLockMs) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // a value of 1 is not stored while an auto-lock time is already set; -1 means none is set
    	if ((getAutoLockMs() >= 0) && (autoLockMs == 1)) {
    		return false;
    	} else {
        prefsEditor.putLong(KEY_AUTO_LOCK_MS, autoLockMs);
        return prefsEditor.commit();
    	}
    }
    
    public static boolean setDeviceUuid(String deviceUuid) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_DEVICE_UUID, deviceUuid);
        return prefsEditor.commit();
    }

    /**
     * Returns null when no UUID has been stored.
     */
    public static String getDeviceUuid() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_DEVICE_UUID, null);
    }

    public static boolean setAutoRegistrationState(int autoRegistrationState) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_AUTO_REGISTRATION_STATE, autoRegistrationState);
        return prefsEditor.commit();
    }

    /**
     * Returns -1 when no state has been stored, which differs from the STATE_0 that
     * resetRegistration writes.
     */
    public static int getAutoRegistrationState() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getInt(KEY_AUTO_REGISTRATION_STATE, -1);
    }
    
    /**
     * Resets state, retry and message with three separate commits. Their results are ignored, so a
     * failed commit does not stop the others and is not reported.
     */
    public static void resetRegistration() {
        PreferenceStore.setAutoRegistrationState(PreferenceStore.STATE_0);
        PreferenceStore.setAutoRegistrationRetry(0);
        PreferenceStore.setAutoRegistrationMessage((String) null);
    }
    
    // No need to save this, it is for current session only
    public static int getPendingState() {
        return pendingState;
    }

    public static void setPendingState(int state) {
        pendingState = state;
    }    

    /**
     * Retry value stored as a long; 0 when unset.
     */
    public static boolean setAutoRegistrationRetry(long autoRegistrationRetry) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_AUTO_REGISTRATION_RETRY, autoRegistrationRetry);
        return prefsEditor.commit();
    }

    public static long getAutoRegistrationRetry() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getLong(KEY_AUTO_REGISTRATION_RETRY, 0);        
    }
    
    /**
     * A null message is passed straight to putString. getAutoRegistrationMessage falls back to
     * null when the entry is absent.
     */
    public static boolean setAutoRegistrationMessage(String autoRegistrationMessage) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_AUTO_REGISTRATION_MESSAGE, autoRegistrationMessage);
        return prefsEditor.commit();
    }

    public static String getAutoRegistrationMessage() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_AUTO_REGISTRATION_MESSAGE, null);
    }

    public static boolean setAutoRegistrationReportUrl(String autoRegistrationReportUrl) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_AUTO_REGISTRATION_REPORT_URL, autoRegistrationReportUrl);
        return prefsEditor.commit();
    }

    public static String getAutoRegistrationReportUrl() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_AUTO_REGISTRATION_REPORT_URL, null);
    }
    
    /**
     * Falls back to the resource URL loaded in initialize when nothing is stored.
     */
    public static String getAutoRegistrationUrl() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_AUTO_REGISTRATION_URL, defaultAutoRegistrationUrl);
    }

    public static boolean setAutoRegistrationUrl(String autoRegistrationUrl) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_AUTO_REGISTRATION_URL, autoRegistrationUrl);
        return prefsEditor.commit();
    }
    
    /**
     * Writes null for the URL entry.
     */
    public static boolean clearAutoRegistrationUrl() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_AUTO_REGISTRATION_URL, null);
        return prefsEditor.commit();
    }    

    /**
     * True only for a non-null, non-empty URL, which may come from the stored entry or from the
     * resource fallback.
     */
    public static boolean hasAutoRegistrationUrl() {
        String url = PreferenceStore.getAutoRegistrationUrl();
        return  (url != null && url.length()>0);
    }
    
    /**
     * Falls back to the endpoint string resource loaded in initialize.
     */
    public static String getIpAddress() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_IP_ADDRESS, defaultIpAddress);
    }

    public static boolean setIpAddress(String ipAddress) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Trims surrounding whitespace before storing. Example: " host " is stored as "host"; null
        // is stored as null.
        prefsEditor.putString(KEY_IP_ADDRESS, ipAddress != null ? ipAddress.trim() : null);
        return prefsEditor.commit();
    }
    
    public static String getWebRegistrationUrl() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_WEB_REGISTRATION_URL, null);
    }

    public static boolean setWebRegistrationUrl(String autoRegistrationUrl) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_WEB_REGISTRATION_URL, autoRegistrationUrl);
        return prefsEditor.commit();
    }

    public static boolean setStoredDid(String storedDid) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_STORED_DID, storedDid);
        return prefsEditor.commit();
    }
    
    /**
     * A device counts as registered once the server has given it a registration id.
     */
    public static boolean isRegistered() {
        // An unset id reads as empty, so the device counts as unregistered until a non-empty id is
        // stored.
        return !TextUtils.isEmpty(getStoredRegistrationId());
    }

    public static String getStoredDid() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Returns null when no DID has been stored.
        return prefs.getString(KEY_STORED_DID, null);
    }

    public static String getStoredRegistrationId() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_STORED_REGISTRATION_ID, "");
    }
    
    public static boolean setStoredRegistrationId(String storedRegistrationId) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_STORED_REGISTRATION_ID, storedRegistrationId);
        return prefsEditor.commit();
    }

    /**
     * Reads the MSISD and, if it holds spaces or hyphens, strips them and saves the cleaned form,
     * so this read can also write to the store.
     */
    public static String getStoredMsisd() {
         if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        String msisd = prefs.getString(KEY_STORED_MSISD, "");
        
        // Remove spaces and hyphens and store the cleaned value
        if(!TextUtils.isEmpty(msisd)) {        	
        	if(msisd.contains(" ") || msisd.contains("-")) {
        		FileLogger.logDebug("getStoredMSISD MSISD contains space or hifen: " + msisd);
        		// Example: "12 34-56" becomes "123456".
        		msisd = msisd.replace(" ", "").replace("-", "");
        		setStoredMsisd(msisd);
        	}
        }
        return msisd;
    }

    /**
     * Applies the same cleanup before storing. Null and empty values are stored unchanged.
     */
    public static boolean setStoredMsisd(String storedMsisd) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Remove spaces and hyphens
        if(!TextUtils.isEmpty(storedMsisd)) {
			if (storedMsisd.contains(" ") || storedMsisd.contains("-")) {
				FileLogger.logDebug("setStoredMSISD MSISD contains space or hifen: " + storedMsisd);
				storedMsisd = storedMsisd.replace(" ", "").replace("-", "");
			}
		}
        prefsEditor.putString(KEY_STORED_MSISD, storedMsisd);
        return prefsEditor.commit();
    }
    
  	public static String getStoredImsi() {
  	    if (!initialized) {
  	        initialize(JunosApplication.getInstance());
  	    }
  		return prefs.getString(KEY_STORED_IMSI, PreferenceStore.DEFAULT_IMSI);
  	}
  	
  	/**
  	 * Rejects null or empty input with false before touching the store, so it can return without
  	 * initializing.
  	 */
  	public static boolean setStoredImsi(String imsi) {
  	    if (TextUtils.isEmpty(imsi)) {
  	        return false;
  	    }
  	    if (!initialized) {
  	        initialize(JunosApplication.getInstance());
  	    }
  	    prefsEditor.putString(KEY_STORED_IMSI, imsi);
  	    return prefsEditor.commit();
  	}
  	
	/**
	 * Returns the stored mode only while the application is enabled; otherwise it returns the
	 * resource-derived defaultUiMode. Example: with the app not enabled and a resource of
	 * "security", the result is 1 even if 2 is stored.
	 */
	public static int getUiMode() {
	    if (!initialized) {
	        initialize(JunosApplication.getInstance());
	    }

	    return (isApplicationEnabled() ? prefs.getInt(KEY_UI_MODE, 0) : defaultUiMode);
	}
  	  		
	private static int getUiModeDefault() {
	    return defaultUiMode;
	}
	
	public static boolean setUiMode(int uiMode) {
		if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
		prefsEditor.putInt(KEY_UI_MODE, uiMode);
		return prefsEditor.commit();
	}
	
  /**
   * Falls back to the resource default inAppUpdatingDefault.
   */
  public static boolean isInAppUpdating() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
	  return prefs.getBoolean(KEY_IN_APP_UPDATING, inAppUpdatingDefault);
  }
	
  private static boolean setInAppUpdating(boolean inAppUpdating) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
  	prefsEditor.putBoolean(KEY_IN_APP_UPDATING, inAppUpdating);
  	return prefsEditor.commit();
  }

  /**
   * True only when a non-empty update URL is stored.
   */
  public static boolean hasAppUpdateUrl() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return !TextUtils.isEmpty(prefs.getString(KEY_APP_UPDATE_URL, null));
  }
  
  private static String getAppUpdateVersion() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_APP_UPDATE_VERSION, null);
  }
  
  public static boolean setAppUpdateVersion(String version) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_APP_UPDATE_VERSION, version);
      return prefsEditor.commit();
  }
  
  /**
   * Returns null until an application version is stored.
   */
  public static String getApplicationVersion() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_APPLICATION_VERSION, null);
  }
  
  public static boolean setApplicationVersion(String version) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_APPLICATION_VERSION, version);
      return prefsEditor.commit();
  }
  
  /**
   * App update date follows the same null-when-not-positive rule as the other dates.
   */
  public static Calendar getAppUpdateDate(){
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }

      Calendar result = null;
      Long t = prefs.getLong(KEY_APP_UPDATE_DATE, 0);
      if (t > 0) {
          result = Calendar.getInstance();
          result.setTimeInMillis(t);
      }
      return result;
  }

  public static boolean setAppUpdateDate(long appUpdateDate){
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putLong(KEY_APP_UPDATE_DATE, appUpdateDate);
      return prefsEditor.commit();
  }

  private static String formatAppUpdateDate(DateFormat df) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      String result = null;
      Long t = prefs.getLong(KEY_APP_UPDATE_DATE, 0);
      if (t > 0) {
          Calendar c = Calendar.getInstance();
          c.setTimeInMillis(t);
          result = df.format(c.getTime());
      }
      return result;
  }

  public static String getAppUpdateUrl() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_APP_UPDATE_URL, null);
  }

  public static boolean setAppUpdateUrl(String appUpdateUrl) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_APP_UPDATE_URL, appUpdateUrl);
      return prefsEditor.commit();
  }
  
  public static boolean setServerHasClientKey(boolean serverHasClientKey) {
	  if (!initialized) {
          initialize(JunosApplication.getInstance());
	  }
	  prefsEditor.putBoolean(KEY_SERVER_HAS_CLIENT_KEY, serverHasClientKey);
	  return prefsEditor.commit();
  }
  
  /**
   * False until setServerHasClientKey stores true. getKey resets it to false whenever it generates
   * a new key.
   */
  public static boolean isServerHasClientKey() {
	  if (!initialized) {
          initialize(JunosApplication.getInstance());
	  }
	  return prefs.getBoolean(KEY_SERVER_HAS_CLIENT_KEY, false);
  }
  
	/**
	 * Constant platform label; reads nothing from the store.
	 */
	public static String getPlatformName() {
	  return "Google Android";
  }
  
  /**
   * Build values are read live from the platform and are not stored.
   */
  public static String getBrand() {
	  return Build.BRAND;
  }
  
  public static String getBuildDevice() {
	  return Build.DEVICE;
  }
  
  public static String getModel() {
	  return Build.MODEL;
  }
  
  /**
   * Reads the JVM system property os.version, which is separate from the release string stored
   * under KEY_OS_VERSION.
   */
  public static String getOsVersionProperty() {
    return System.getProperty("os.version");
  }
  
  /**
   * Falls back to the live Build.VERSION.RELEASE when initDeviceInfo has not stored it.
   */
  public static String getOsVersion() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  return prefs.getString(KEY_OS_VERSION,  android.os.Build.VERSION.RELEASE);
  }
  
  public static String getDeviceName() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  return prefs.getString(KEY_DEVICE_NAME, "");
  }
  
  /**
   * Re-reads the Bluetooth adapter name and stores it. It returns true only after a successful
   * commit, and false if anything throws or the commit fails.
   */
  public static boolean refreshDeviceName() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }

      boolean deviceNameRefreshed = false;
      try {
          String deviceName = "";
          BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
          if (bluetooth != null) {
              deviceName = bluetooth.getName();
              if (deviceName == null) {
                  deviceName = "";
              }
          }

          prefsEditor.putString(KEY_DEVICE_NAME, deviceName);
          deviceNameRefreshed = prefsEditor.commit();
      }
      catch(Exception e) {
          FileLogger.logError(e.toString());
      }

      return deviceNameRefreshed;
  }

  public static String getMalwareEngineVersion() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  // Empty string until initDeviceInfo stores the engine version.
	  return prefs.getString(KEY_MALWARE_ENGINE_VERSION, "");
  }
  
  private static boolean setMalwareEngineVersion(String malwareEngineVersion){
	    if (!initialized) {
	        initialize(JunosApplication.getInstance());
	    }
	    prefsEditor.putString(KEY_MALWARE_ENGINE_VERSION, malwareEngineVersion);
	    return prefsEditor.commit();
  }
  
  public static String getAvEngineVersion() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  return prefs.getString(KEY_AV_ENGINE_VERSION,  "5.1.0718");
  }
  
  private static boolean setAvEngineVersion(String avEngineVersion){
	    if (!initialized) {
	        initialize(JunosApplication.getInstance());
	    }
	    prefsEditor.putString(KEY_AV_ENGINE_VERSION, avEngineVersion);
	    return prefsEditor.commit();
  }
  
  /**
   * Returned as a string, with DEFAULT_SIGNATURE_CAPACITY as the fallback.
   */
  public static String getAvSigCapacity() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  return prefs.getString(KEY_AV_SIG_CAPACITY, DEFAULT_SIGNATURE_CAPACITY);
  }

  private static String getC2dmSender() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  return prefs.getString(KEY_C2DM_SENDER, "");
  }
	   
  private static boolean setC2dmSender(String c2dmSender){
	    if (!initialized) {
	        initialize(JunosApplication.getInstance());
	    }
	    prefsEditor.putString(KEY_C2DM_SENDER, c2dmSender);
	    return prefsEditor.commit();
  }
	  
  public static String getCd2mRegistration() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  return prefs.getString(KEY_CD2M_REG, "");
  }
  
  private static String getCd2mRegistrationValue() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_CD2M_REG_STORED, "");
  }
  
  public static boolean setCd2mRegistrationId(String registrationId){
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_CD2M_REG_STORED, registrationId);
      return prefsEditor.commit();
  }
	   
  private static boolean setCd2mRegistration(String registration){
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  prefsEditor.putString(KEY_CD2M_REG, registration);
	  return prefsEditor.commit();
  }
	  
  /**
   * Empty string when no GCM sender is stored.
   */
  public static String getGcmSender() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  return prefs.getString(KEY_GCM_SENDER, "");
  }
	   
  public static boolean setGcmSender(String gcmSender){
	    if (!initialized) {
	        initialize(JunosApplication.getInstance());
	    }
	    prefsEditor.putString(KEY_GCM_SENDER, gcmSender);
	    return prefsEditor.commit();
  }
  
  public static String getAutoRegistrationToken() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // Returns null when no token has been stored.
      return prefs.getString(KEY_AUTO_REGISTRATION_TOKEN, null);
  }
    
  public static boolean setAutoRegistrationToken(String token){
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  prefsEditor.putString(KEY_AUTO_REGISTRATION_TOKEN, token);
	  return prefsEditor.commit();
  }
  
  /**
   * Builds a DeviceRestrictions from three stored flags. Each defaults to true, so with nothing
   * stored the result allows camera, Wi-Fi and Bluetooth.
   */
  public static DeviceRestrictions getDevicePolicy() {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  DeviceRestrictions dp = new DeviceRestrictions( prefs.getBoolean(KEY_ALLOW_CAMERA, true),
			  prefs.getBoolean(KEY_ALLOW_WIFI, true),
			  prefs.getBoolean(KEY_ALLOW_BLUETOOTH, true));
	  return dp;
  }
   
  /**
   * devicePolicy must be non-null. Its three flags are put and then committed together.
   */
  public static boolean setDevicePolicy(DeviceRestrictions devicePolicy){
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  prefsEditor.putBoolean(KEY_ALLOW_CAMERA, devicePolicy.isCameraAllowed());
	  prefsEditor.putBoolean(KEY_ALLOW_WIFI, devicePolicy.isWifiAllowed());
	  prefsEditor.putBoolean(KEY_ALLOW_BLUETOOTH, devicePolicy.isBluetoothAllowed());
	  return prefsEditor.commit();
  }
	  
  public static boolean setVgLock(boolean vgLock){
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }
	  prefsEditor.putBoolean(KEY_VG_LOCK, vgLock);
	  return prefsEditor.commit();
  }
	  
  /**
   * The virus-guard lock reads false until set.
   */
  public static boolean isVgLock(){
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VG_LOCK, false);
  }
  
  /**
   * date must be non-null; its epoch milliseconds are stored.
   */
  public static boolean setExpirationDate(Calendar date){
    if (!initialized) {
        initialize(JunosApplication.getInstance());
    }
    prefsEditor.putLong(KEY_EXPIRATION_DATE, date.getTimeInMillis());
    return prefsEditor.commit();
  }
  
  /**
   * Formats the stored expiration time, or returns null when none is stored.
   */
  private static String formatExpirationDate(DateFormat df) {
	  if (!initialized) {
	      initialize(JunosApplication.getInstance());
	  }

	  String result = null;
	  Long t = prefs.getLong(KEY_EXPIRATION_DATE, 0);
	  if (t > 0) {
		  Calendar c = Calendar.getInstance();
		  c.setTimeInMillis(t);
		  result = df.format(c.getTime());
	  }
	  return result;
  }
	  
  public static boolean setErrorCode(String errorCode) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_ERROR_CODE, errorCode);
      return prefsEditor.commit();
  }

  public static String getErrorCode() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
	  return prefs.getString(KEY_ERROR_CODE, "");
  }
  
  /**
   * Registration-type flag, false until enableRegType writes true.
   */
  public static boolean getRegType() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_REG_TYPE, false);
  }
    
  /**
   * A separate entry from the stored registration id that isRegistered checks; null when unset.
   */
  public static boolean setRegId(String regId) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_REG_ID, regId);
      return prefsEditor.commit();
  }
  
  public static String getRegId() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_REG_ID, null);
  }
  
  /**
   * Set to true by markHaveVirusSignatures; false when unset.
   */
  public static boolean hasVirusSignatures() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return (prefs.getBoolean(KEY_HAVE_VIRUS_SIGNATURES, false));
  }
  
  public static boolean markHaveVirusSignatures() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_HAVE_VIRUS_SIGNATURES, true);
      return prefsEditor.commit();
  }
  
	public static boolean setDeviceLockTimestamp(long lock) {
	    if (!initialized) {
	        initialize(JunosApplication.getInstance());
	    }
	    prefsEditor.putLong(KEY_DEVICE_LOCK_TIMESTAMP, lock);
	    return prefsEditor.commit();
	}
	
	/**
	 * Returns 0 when no lock timestamp has been stored.
	 */
	public static long getDeviceLockTimestamp() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getLong(KEY_DEVICE_LOCK_TIMESTAMP, 0);
	}
	
	public static boolean setCustomButtonActive(boolean active) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_CUSTOM_BUTTON_ACTIVE, active);
        return prefsEditor.commit();
  }
  
  public static boolean isCustomButtonActive() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_CUSTOM_BUTTON_ACTIVE, false);
  }
  
  public static boolean setCustomButtonVisible(boolean visible) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_CUSTOM_BUTTON_VISIBLE, visible);
        return prefsEditor.commit();
  }
  
  public static boolean isCustomButtonVisible() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Falls back to the resource default customButtonVisibleDefault.
        return prefs.getBoolean(KEY_CUSTOM_BUTTON_VISIBLE, customButtonVisibleDefault);
  }
  
	// configuration data for App Enable
  public static boolean setApplicationEnabled(boolean applicationEnabled){
      // Stores the enabled flag. On a change from not enabled to enabled it also sets the
      // just-enabled flag and, when the fast_post_registration_scan resource is true, requests a
      // fast initial malware scan.
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // Reads the stored flag before the new value is committed, so passing true while already
      // enabled skips both side effects.
      if (applicationEnabled && !isApplicationEnabled()) {
          setApplicationJustEnabled(true);
          // Do not set fast scan if the post registration scan config param isn't set to true
          if (JunosApplication.getInstance().getResources().getBoolean(R.bool.fast_post_registration_scan)) {
          	PreferenceStore.setFastInitialMalwareScan(true);
          }
      }
      prefsEditor.putBoolean(KEY_APPLICATION_ENABLED, applicationEnabled);
      return prefsEditor.commit();
  }
  
  /**
   * False until enabled. getUiMode, initialize and setEulaAccepted all consult it.
   */
  public static boolean isApplicationEnabled() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_APPLICATION_ENABLED, false);
  }
  
  /**
   * Returns the resource value that initialize copied, without a lazy initialize call.
   */
  public static boolean isHideAtUpsellIcon() {
	  return hideAtUpsellIcon;
  }

  public static boolean isHideAvUpsellIcon() {
	  return hideAvUpsellIcon;
  }
  public static boolean isHideMcUpsellIcon() {
	  return hideMcUpsellIcon;
  }
  public static boolean isHideBrUpsellIcon() {
	  return hideBrUpsellIcon;
  }
  public static boolean isHideUpsellButton() {
	  return hideUpsellButton;
  }
	
  public static boolean isAlwaysHideAntiTheftButton(){
      return alwaysHideAntiTheftButton;
  } 
    
  /**
   * True only when the EULA has not been accepted and JunosApplication.USE_EULA is set. Example:
   * with acceptance false and USE_EULA true, the result is true; with USE_EULA false, it is false
   * either way.
   */
  public static boolean needsEula() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return (!prefs.getBoolean(KEY_EULA_ACCEPTED, false) && JunosApplication.USE_EULA);
  }
      
  private static boolean isEulaAccepted() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return (prefs.getBoolean(KEY_EULA_ACCEPTED, false));
  }
  
	/**
	 * Stores the acceptance and then updates notifications. The return value is the commit result
	 * and does not reflect the notification calls.
	 */
	public static boolean setEulaAccepted(boolean eulaAccepted) {
	  if (!initialized) {
		  initialize(JunosApplication.getInstance());
	  }
	  prefsEditor.putBoolean(KEY_EULA_ACCEPTED, eulaAccepted);
	  boolean retVal = prefsEditor.commit();
		  
	  // Add notification if we just accepted the eula
	  // and the application is not enabled if we need to notify the user
	  // about the application not yet being registered
	  if(eulaAccepted && !isApplicationEnabled() &&
			  JunosApplication.getInstance().getResources().getBoolean(R.bool.need_application_not_registered_notification) &&
			  !isAppNotRegisteredNotifDismissed()) {
		  // The not-registered notification is added only when accepting, the app is not enabled,
		  // the resource asks for it, and the notification has not been dismissed before.
		  NotificationHelper.addPulseNotification(
			  JunosApplication.getInstance(),
			  12, 0);
	  }

	  // Runs for both true and false, and even when the commit failed, so NotificationHelper
	  // receives the requested EULA state.
	  NotificationHelper.setEulaState(JunosApplication.getInstance(), eulaAccepted);
	  return retVal;
	}
  
  public static boolean setApplicationJustEnabled(boolean applicationJustEnabled) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_APPLICATION_JUST_ENABLED, applicationJustEnabled);
      return prefsEditor.commit();
  }
  
  public static boolean isApplicationJustEnabled() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // Just-enabled flag; false until setApplicationEnabled or a direct call sets it.
      return prefs.getBoolean(KEY_APPLICATION_JUST_ENABLED, false);
  }

  public static boolean setApplicationExpireNotifDismissed(boolean dismissed) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_APPLICATION_EXPIRE_NOTIF_DISMISSED, dismissed);
      return prefsEditor.commit();
  }

  public static boolean isAppExpireNotifDismissed() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // Both dismissed flags read false until set.
      return prefs.getBoolean(KEY_APPLICATION_EXPIRE_NOTIF_DISMISSED, false);
  }

  public static boolean setAppNotRegisteredNotifDismissed(boolean dismissed) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_APP_NOT_REGISTERED_NOTIF_DISMISSED, dismissed);
      return prefsEditor.commit();
  }

  public static boolean isAppNotRegisteredNotifDismissed() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_APP_NOT_REGISTERED_NOTIF_DISMISSED, false);
  }

  /**
   * Accepts a six-digit yyMMdd string and prefixes "20" to parse it as yyyyMMdd in the default
   * time zone. Any exception returns false without writing. A null input becomes "20null", which
   * fails to parse and takes that path.
   */
  public static boolean setExpirationDateFromString(String dateStr) {
      String dateString="20" + dateStr;
      boolean result = false;
      try {
    	    if (!initialized) {
        		initialize(JunosApplication.getInstance());
        	}
    	    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            Date date = null;
            date = sdf.parse(dateString);
            // Stores the midnight that the parsed Date represents, as epoch milliseconds.
            prefsEditor.putLong(KEY_EXPIRATION_DATE, date.getTime());
            result = prefsEditor.commit();
      } catch (Exception e) {
      }
      return result;
  }
  
    public static boolean setScanOnCharging(boolean scanOnCharging) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SCAN_ON_CHARGING, scanOnCharging);
        return prefsEditor.commit();
    }

    public static boolean isScanOnCharging() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Falls back to the resource default scanOnChargingDefault.
        return prefs.getBoolean(KEY_SCAN_ON_CHARGING, scanOnChargingDefault);
    }
    private static boolean setPhoneNumberValidationActive(boolean active) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_PHONENUMBER_VALIDATION_ACTIVE, active);
        return prefsEditor.commit();
    }

    /**
     * Falls back to false, though initialize writes the resource default on each process start.
     */
    public static boolean isPhoneNumberValidationActive() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_PHONENUMBER_VALIDATION_ACTIVE, false);
    }

    public static boolean isUninstall()  {
    	return uninstallEnabled;
    }

    public static boolean isUninstallWarning()  {
    		return uninstallWarning;
    }

    /**
     * Sum of the four threat counts last saved by saveThreatCounts; 0 when unset.
     */
    public static int getSavedThreatCount() {
		if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
		return prefs.getInt(KEY_SAVED_THREAT_COUNT_VALUE, 0);
	}
    
    public static boolean isPhoneValidated() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_PHONE_VALIDATED, false);
    }
    
    public static boolean setPhoneValidated(boolean validated) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_PHONE_VALIDATED, validated);
        return prefsEditor.commit();
    }

    /**
     * Returned boxed; 0 when unset.
     */
    public static Long getTime() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getLong(KEY_TIME, 0);
    }
    
    /**
     * time is unboxed for putLong, so it must not be null.
     */
    public static boolean setTime(Long time) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_TIME, time);
        return prefsEditor.commit();
    }
    
    // Validation methods
    public static boolean setEnablePhoneValidation(int flag) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_ENABLE_PHONE_VALIDATION, flag);
        return prefsEditor.commit();
    }

    public static int getEnablePhoneValidation() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Returns 4 when no value has been stored.
        return prefs.getInt(KEY_ENABLE_PHONE_VALIDATION, 4);
        
    }
    
    
    /**
     * Epoch milliseconds of the last markValidateToken call; 0 when it has never been marked.
     */
    public static long getValidateToken() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getLong(KEY_VALIDATE_TOKEN, 0);
    }

    /**
     * Stamps the current wall-clock time from System.currentTimeMillis.
     */
    public static boolean markValidateToken() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        long nowTime = System.currentTimeMillis();
        prefsEditor.putLong(KEY_VALIDATE_TOKEN, nowTime);
        return prefsEditor.commit();
    }

    public static boolean setPasswordExpirationTime(long expTime) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_PASSWORD_EXPIRATION_TIME, expTime);
        return prefsEditor.commit();
    }

    /**
     * Password expiration and prompt times are stored as longs and read 0 when unset.
     */
    public static long getPasswordExpirationTime() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getLong(KEY_PASSWORD_EXPIRATION_TIME, 0);
    }

    public static boolean setPasswordPromptTime(long promptTime) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_PASSWORD_PROMPT_TIME, promptTime);
        return prefsEditor.commit();
    }

    public static long getPasswordPromptTime() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getLong(KEY_PASSWORD_PROMPT_TIME, 0);
    }

    public static boolean setValidateFailed(boolean failed) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_VALIDATE_FAILED, failed);
        return prefsEditor.commit();
    }

    public static boolean isValidateFailed() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Validation-failure flag; false when unset.
        return prefs.getBoolean(KEY_VALIDATE_FAILED, false);
    }
    
    // scan reminders/prompts
    public static boolean setReminderPrompt(boolean reminderPrompt) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_REMINDER_PROMPT, reminderPrompt);
        return prefsEditor.commit();
    }

    public static boolean isReminderPrompt() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Reminder and scan prompts both default to true, so they show until false is stored.
        return prefs.getBoolean(KEY_REMINDER_PROMPT, true);
    }    
    
  public static boolean setScanPrompt(boolean scanPrompt) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SCAN_PROMPT, scanPrompt);
        return prefsEditor.commit();
      }

  public static boolean isScanPrompt() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SCAN_PROMPT, true);
      }
    
    public static boolean setScanTimerStarted(long timerStarted){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_SCAN_TIMER_STARTED, timerStarted);
        return prefsEditor.commit();
    }
    
    /**
     * Returns null until a positive timer start has been stored.
     */
    public static Calendar getScanTimerStarted(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Calendar result = null;
        Long t = prefs.getLong(KEY_SCAN_TIMER_STARTED, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
    }
    
    /**
     * Writes true; isPeriodicScanStarted reads false until then.
     */
    public static boolean markPeriodicScanStarted() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_PERIODIC_SCAN_STARTED, true);
        return prefsEditor.commit();
    }
    
    private static boolean isPeriodicScanStarted() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_PERIODIC_SCAN_STARTED, false);
    }
    
    public static boolean setPeriodicScanTimer(long timer){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putLong(KEY_PERIODIC_SCAN_TIMER, timer);
        return prefsEditor.commit();
    }
    
    /**
     * Returns null until a positive periodic timer value has been stored.
     */
    public static Calendar getPeriodicScanTimer(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Calendar result = null;
        Long t = prefs.getLong(KEY_PERIODIC_SCAN_TIMER, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
    }
        
    private static boolean isAllowApp() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_ALLOW_APP, false);
    }
    
    public static boolean setAllowApp(boolean allowApp) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_ALLOW_APP, allowApp);
        return prefsEditor.commit();
    }
    
    private static int getScanDefault() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Returns -1 when no scan default has been stored.
        return prefs.getInt(KEY_SCAN_DEFAULT, -1);
    }
    
    private static boolean setScanDefault(int scanDefault) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_SCAN_DEFAULT, scanDefault);
        return prefsEditor.commit();
    }
    
    /**
     * Returns the value parsed in initialize without a lazy initialize call.
     */
    public static int getScanWarningLimit() {
    	return scanWarningLimit;
    }
    
    /**
     * True until dismissScanWarning stores false.
     */
    public static boolean isScanWarning() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SCAN_WARNING, true);
    }
    
    public static boolean dismissScanWarning() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SCAN_WARNING, false);
        return prefsEditor.commit();
    }    
    
    public static boolean setShowFullScanIntervalDaily(boolean show) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SHOW_FULL_SCAN_DAILY, show);
        return prefsEditor.commit();
    }
    
    public static boolean isShowFullScanIntervalDaily() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // The three full-scan interval flags default to true, so each option shows until it is set
        // to false.
        return prefs.getBoolean(KEY_SHOW_FULL_SCAN_DAILY, true);
    }
    
    public static boolean setShowFullScanIntervalWeekly(boolean show) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SHOW_FULL_SCAN_WEEKLY, show);
        return prefsEditor.commit();
    }
    
    public static boolean isShowFullScanIntervalWeekly() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SHOW_FULL_SCAN_WEEKLY, true);
    }
    
    public static boolean setShowFullScanIntervalNever(boolean show) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SHOW_FULL_SCAN_NEVER, show);
        return prefsEditor.commit();
    }
    
    public static boolean isShowFullScanIntervalNever() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SHOW_FULL_SCAN_NEVER, true);
    }
    
    public static boolean isFirstUse() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // True when unset, so a fresh store counts as first use.
        return prefs.getBoolean(KEY_FIRST_USE, true);
    }
    
    private static boolean setFirstUse(boolean firstUse) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_FIRST_USE, firstUse);
        return prefsEditor.commit();
    }

    public static Calendar getExpirationDate(){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        Calendar result = null;
        Long t = prefs.getLong(KEY_EXPIRATION_DATE, 0);
        if (t > 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(t);
        }
        return result;
    }

    public static boolean setLicenseKey(String licenseKey){
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_LICENSE_KEY, licenseKey);
        return prefsEditor.commit();
    }
    
    public static String getLicenseKey() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Returns null when no license key has been stored.
        return prefs.getString(KEY_LICENSE_KEY, null);
    }
    
	/**
	 * Returns the stored client key, creating one when it is missing or empty. It tries
	 * CryptoUtils.generateAesKey first and DeviceUtils.generateRandomKey if that yields nothing. A
	 * new key is stored and the server-has-key flag is cleared, so the stored state says the
	 * server does not yet hold this key.
	 */
	public static String getKey() {
	    if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
	    String key = prefs.getString(KEY_KEY, null);
	    if (TextUtils.isEmpty(key)) {
	        key = CryptoUtils.generateAesKey();            
            if (TextUtils.isEmpty(key)) {
                key = DeviceUtils.generateRandomKey();
            }            
            setKey(key);
            setServerHasClientKey(false);
	    }
	    return key;
	}
	
	public static boolean setKey(String key) {
	    if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
	    prefsEditor.putString(KEY_KEY, key);
        return prefsEditor.commit();
	}
	
	/**
	 * Returns the stored HMAC key, generating and committing a random one the first time it is
	 * needed. The commit result is not checked, so this call returns the new key even if the write
	 * failed.
	 */
	public static String getHmacKey() {
	    if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
	    String hmacKey = prefs.getString(KEY_HMACKey, null);
	    if(TextUtils.isEmpty(hmacKey)) {
	        hmacKey = DeviceUtils.generateRandomKey();
	        if (!initialized) {
                initialize(JunosApplication.getInstance());
            }
	        prefsEditor.putString(KEY_HMACKey, hmacKey);
	        prefsEditor.commit();
	    }
	    return hmacKey;
	}
	
	private static boolean setHmacKey(String key) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_HMACKey, key);
        return prefsEditor.commit();
    }
	
	public static boolean isAutoRegisterAppCheck() {
	    return autoRegisterAppCheck;
	}
	
  public static boolean setSimLock(boolean simLock) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_SIM_LOCK, simLock);
      return prefsEditor.commit();
  }

  public static boolean isSimLock() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_SIM_LOCK, false);
  }

  public static boolean setDmLock(boolean dmLock) {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_DM_LOCK, dmLock);
      return prefsEditor.commit();
  }

  public static boolean isDmLock() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_DM_LOCK, false);
  }

  /**
   * True if either lock flag is set. It reads both entries directly rather than through isSimLock
   * and isDmLock.
   */
  public static boolean isSimOrDmLocked() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_SIM_LOCK, false) || prefs.getBoolean(KEY_DM_LOCK, false);
  }
  

  /**
   * Clears the SIM lock first, and clears the DM lock only if that commit succeeded. Example: if
   * the SIM commit fails, the DM lock is left as it was and false is returned.
   */
  public static boolean resetEnforcement() {
      return setSimLock(false) ? setDmLock(false) : false;
  }

  public static boolean isSdCardOnInsert() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // SD-card-on-insert and scan-on-install flags read false until their mark methods write
      // true.
      return prefs.getBoolean(KEY_SD_CARD_ON_INSERT, false);
  }

  public static boolean markSdCardOnInsert() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_SD_CARD_ON_INSERT, true);
      return prefsEditor.commit();
  }
  
  public static boolean markScanOnInstall() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_SCAN_ON_INSTALL, true);
      return prefsEditor.commit();
  }
  
  public static boolean isScanOnInstall() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_SCAN_ON_INSTALL, false);
  }
  
  public static boolean markProfileUpdateSchedule() {
    if (!initialized) {
          initialize(JunosApplication.getInstance());
    }
    prefsEditor.putBoolean(KEY_PROFILE_UPDATE_SCHEDULE, true);
    return prefsEditor.commit();
  }
  
  public static boolean isProfileUpdateSchedule() {
    if (!initialized) {
          initialize(JunosApplication.getInstance());
    }
    // Profile update schedule and failure flags read false when unset.
    return prefs.getBoolean(KEY_PROFILE_UPDATE_SCHEDULE, false);
  }

  public static boolean setProfileUpdateFailed(boolean updateFailed) {
    if (!initialized) {
        initialize(JunosApplication.getInstance());
    }
    prefsEditor.putBoolean(KEY_PROFILE_UPDATE_FAILED, updateFailed);
    return prefsEditor.commit();
  }

  public static boolean isProfileUpdateFailed() {
    if (!initialized) {
        initialize(JunosApplication.getInstance());
    }
    return prefs.getBoolean(KEY_PROFILE_UPDATE_FAILED, false);
  }

	public static boolean setSimChange(boolean simChange) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SIM_CHANGE, simChange);
        return prefsEditor.commit();
	}

	public static boolean isSimChange() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SIM_CHANGE, false);
	}
    public static boolean setRestoreToken(String token) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_RESTORE_TOKEN, token);
        return prefsEditor.commit();
    }
	   
    public static String getRestoreToken() {
        if (!initialized) {
        	initialize(JunosApplication.getInstance());
        }
	  // Empty string when no restore token is stored.
	  return prefs.getString(KEY_RESTORE_TOKEN, "");
    }
    public static String getStoredUser() {
        if (!initialized) {
        	initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_STORED_USER, "");
    }
	   
    public static boolean setStoredUser(String user) {
        if (!initialized) {
        	initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_STORED_USER, user);
        return prefsEditor.commit();
    }
    public static boolean setSamlRegistration (String samlString) {
    	if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
    	prefsEditor.putString(KEY_REG_SAML, samlString);
        return prefsEditor.commit();
    }
    
    public static String getSamlRegistration () {
    	if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
    	// Empty string when no SAML registration string has been stored.
    	return prefs.getString(KEY_REG_SAML, "");
    }
    /**
     * Returns the password as setStoredPassword wrote it: an HMAC digest when putEncryptedString
     * could compute one, otherwise the plain value.
     */
    public static String getStoredPassword() {
        if (!initialized) {
        	initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_STORED_PASSWORD, "");
    }
	   
    public static boolean setStoredPassword(String password) {
        return putEncryptedString(KEY_STORED_PASSWORD, password);
    }
    
    public static String getStoredCode() {
        if (!initialized) {
        	initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_STORED_CODE, "");
    }
	   
    public static boolean setStoredCode(String code) {
        if (!initialized) {
        	initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_STORED_CODE, code);
        return prefsEditor.commit();
    }

    /**
     * Original password entry, stored as given, unlike the digest kept by setStoredPassword.
     */
    public static String getStoredOrigPassword() {
        if (!initialized) {
        	initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_STORED_ORIG_PASSWORD, "");
    }
	   
    public static boolean setStoredOrigPassword(String origPassword) {
        if (!initialized) {
        	initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_STORED_ORIG_PASSWORD, origPassword);
        return prefsEditor.commit();
    }

    public static boolean setMdmProfileVersion(int profileVersion) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putInt(KEY_MDM_PROFILE_VERSION, profileVersion);
        return prefsEditor.commit();        
    }

    public static int getMdmProfileVersion() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Returns -1 when no profile version has been stored.
        return prefs.getInt(KEY_MDM_PROFILE_VERSION, -1);
    }

    public static boolean setMdmProfileUuid(String uuid) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_MDM_PROFILE_UUID, uuid);
        return prefsEditor.commit();        
    }

    public static String getMdmProfileUuid() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_MDM_PROFILE_UUID, "");
    }

    public static boolean setMdmProfileName(String name) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_MDM_PROFILE_NAME, name);
        return prefsEditor.commit();
    }

    public static String getMdmProfileName() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Profile UUID and name read as empty strings when unset.
        return prefs.getString(KEY_MDM_PROFILE_NAME, "");
    }
    
    public static boolean setDeviceInfo(String encodedDetails) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Stores the given string as it is.
        prefsEditor.putString(KEY_DEVICE_INFO, encodedDetails);
        return prefsEditor.commit();
    }

    public static String getDeviceInfo() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_DEVICE_INFO, "");
    }

    public static boolean setFastInitialMalwareScan (boolean initialScan) {
    	if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
    	prefsEditor.putBoolean(KEY_FAST_INITIAL_MALWARE_SCAN, initialScan);
        return prefsEditor.commit();
    }
    
    public static boolean isFastInitialMalwareScan () {
    	if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
		// Fast initial scan flag; false until setApplicationEnabled or a caller sets it.
		return prefs.getBoolean(KEY_FAST_INITIAL_MALWARE_SCAN, false);
    }
  
  public static boolean setPolicyStatusPosted (boolean posted) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    prefsEditor.putBoolean(KEY_POLICY_STATUS_POSTED, posted);
    return prefsEditor.commit();
  }
  
  public static boolean isPolicyStatusPosted () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getBoolean(KEY_POLICY_STATUS_POSTED, false);
  }

  /**
   * Maps the device storage-encryption status into compliance slot 8 and stores the raw status,
   * but only when it differs from the stored one; an unchanged status returns false. Example:
   * stored 0 and new 5 set slot 8 to 1 and store 5. A new status of 7 maps to 2.
   */
  public static boolean setStorageEncryptionStatus (int encryptionStatus) {
    // Fallback compliance value for any status not listed below.
    int value = 2;
    boolean result = false;
    if (getStorageEncryptionStatus() != encryptionStatus) {

        // map the device encryption status to the compliance value
        if (encryptionStatus == 8 ||
           	  encryptionStatus == 5 ||
           	  encryptionStatus == 2 ||
           	  encryptionStatus == 4) {
           	  value = 1;
        }  else if (encryptionStatus == 10 ||
           	  encryptionStatus == 9) {
           	  value = 0;
        }
        
		// Requests a full report through setComplianceValue, which schedules one only if the value
		// in slot 8 actually changes.
		setComplianceValue(8, value, true /*full compliance report*/);
        
        // The raw status is stored even if the compliance write above changed nothing.
        prefsEditor.putInt(KEY_STORAGE_ENCRYPTION_STATUS, encryptionStatus);        
        result = prefsEditor.commit();
    }  	
    return result;
  }
  
  public static int getStorageEncryptionStatus () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    // Returns 0 when no status has been stored, so a first status of 0 is treated as unchanged and
    // not written.
    return prefs.getInt(KEY_STORAGE_ENCRYPTION_STATUS, 0);
  }
  
	/**
	 * Follows the same scheme as setStorageEncryptionStatus, for the passcode enforcement status,
	 * and feeds slot 7. Example: 14 maps to 1, 9 to 0 and 3 to 2. A status equal to the stored one
	 * returns false and writes nothing.
	 */
	public static boolean setPpEnforcementStatus (int enforcementStatus) {
	  boolean result = false;
	  int value = 0;
	
	  if (getPpEnforcementStatus() != enforcementStatus) {
		  // map the passcode enforcement status to the compliance value
		  if (enforcementStatus == 8 || enforcementStatus == 14) {
			  value = 1;
		  } else if (enforcementStatus == 10 || enforcementStatus == 9) {
			  value = 0;
		  } else {
			  value = 2;
		  }
		  setComplianceValue(7, value, true /*full compliance report*/);
		  
		  prefsEditor.putInt(KEY_PP_ENFORCEMENT_STATUS, enforcementStatus);
		  result = prefsEditor.commit();
	  } 
	  return result;
	}
  
  public static int getPpEnforcementStatus() {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getInt(KEY_PP_ENFORCEMENT_STATUS, 0);
  }
  
  public static boolean enableRegType() {
      if (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // Writes true; getRegType reads false until then.
      prefsEditor.putBoolean(KEY_REG_TYPE, true);
      return prefsEditor.commit();
  }
  
  public static boolean setRequireEncryption (boolean requireEncryption) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    prefsEditor.putBoolean(KEY_REQUIRE_ENCRYPTION, requireEncryption);
    return prefsEditor.commit();
  }
  
  public static boolean isRequireEncryption () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getBoolean(KEY_REQUIRE_ENCRYPTION, false);
  }

  /**
   * Writes the value and raises passcodeChanged only when it differs from the stored one. It
   * returns false when the value is equal, so false can mean either no change or a failed commit.
   */
  public static boolean setRequirePasscode (boolean requirePasscode) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (isRequirePasscode() != requirePasscode) {
    	passcodeChanged = true;
    	prefsEditor.putBoolean(KEY_REQUIRE_PASSCODE, requirePasscode);
    	result = prefsEditor.commit();
    } 
    return result;
  }
  
  public static boolean isRequirePasscode () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getBoolean(KEY_REQUIRE_PASSCODE, false);
  }

  /**
   * Same change-only pattern as setRequirePasscode; the stored value defaults to false.
   */
  public static boolean setPpSimpleValue (boolean ppSimpleValue) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (isPpSimpleValue() != ppSimpleValue) {
    	passcodeChanged = true;
    	prefsEditor.putBoolean(KEY_PP_SIMPLE_VALUE, ppSimpleValue);
    	result = prefsEditor.commit();
    } 
    return result;
  }
  
  public static boolean isPpSimpleValue () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getBoolean(KEY_PP_SIMPLE_VALUE, false);
  }

  public static boolean setPpAlphaNumeric (boolean ppAlphaNumeric) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (isPpAlphaNumeric() != ppAlphaNumeric) {
    	passcodeChanged = true;
    	prefsEditor.putBoolean(KEY_PP_ALPHA_NUMERIC, ppAlphaNumeric);
    	result = prefsEditor.commit();
    } 
    return result;
  }
  
  public static boolean isPpAlphaNumeric () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getBoolean(KEY_PP_ALPHA_NUMERIC, false);
  }

  /**
   * Same change-only pattern for the integer policy values. Each reads 0 when unset, so setting 0
   * on a fresh store returns false and leaves passcodeChanged as it was.
   */
  public static boolean setPpAutoLock (int ppAutoLock) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (getPpAutoLock() != ppAutoLock) {
    	passcodeChanged = true;
    	prefsEditor.putInt(KEY_PP_AUTO_LOCK, ppAutoLock);
    	result = prefsEditor.commit();
    }
    return result;
  }
  
  public static int getPpAutoLock () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getInt(KEY_PP_AUTO_LOCK, 0);
  }

  public static boolean setPpCodeLength (int ppCodeLength) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (getPpCodeLength() != ppCodeLength) {
    	passcodeChanged = true;
    	prefsEditor.putInt(KEY_PP_CODE_LENGTH, ppCodeLength);
    	result = prefsEditor.commit();
    }
    return result;
  }
  
  public static int getPpCodeLength () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getInt(KEY_PP_CODE_LENGTH, 0);
  }

  public static boolean setPpComplexChars (int ppComplexChars) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (getPpComplexChars() != ppComplexChars) {
    	passcodeChanged = true;
    	prefsEditor.putInt(KEY_PP_COMPLEX_CHARS, ppComplexChars);
    	result = prefsEditor.commit();
    }
    return result;
  }
  
  public static int getPpComplexChars () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getInt(KEY_PP_COMPLEX_CHARS, 0);
  }

  public static boolean setPpCodeAge (int ppCodeAge) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (getPpCodeAge() != ppCodeAge) {
    	passcodeChanged = true;
    	prefsEditor.putInt(KEY_PP_CODE_AGE, ppCodeAge);
    	result = prefsEditor.commit();
    }
    return result;
  }
  
  public static int getPpCodeAge () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getInt(KEY_PP_CODE_AGE, 0);
  }

  public static boolean setPpCodeHistory (int ppCodeHistory) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (getPpCodeHistory() != ppCodeHistory) {
      passcodeChanged = true;
      prefsEditor.putInt(KEY_PP_CODE_HISTORY, ppCodeHistory);
      result = prefsEditor.commit();
    }
    return result;
  }

  public static int getPpCodeHistory () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getInt(KEY_PP_CODE_HISTORY, 0);
  }

  /**
   * Grace period and failed-try limit follow the same pattern and also raise passcodeChanged.
   */
  public static boolean setPpGracePeriod (int ppGracePeriod) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (getPpGracePeriod() != ppGracePeriod) {
    	passcodeChanged = true;
    	prefsEditor.putInt(KEY_PP_GRACE_PERIOD, ppGracePeriod);
    	result = prefsEditor.commit();
    }
    return result;
  }
    
  public static int getPpGracePeriod () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getInt(KEY_PP_GRACE_PERIOD, 0);
  }
  
  public static boolean setPpFailedTry (int ppFailedTry) {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    boolean result = false;
    if (getPpFailedTry() != ppFailedTry) {
    	passcodeChanged = true;
    	prefsEditor.putInt(KEY_PP_FAILED_TRY, ppFailedTry);
    	result = prefsEditor.commit();
    }
    return result;
  }
    
  public static int getPpFailedTry () {
    if (!initialized) {
      initialize(JunosApplication.getInstance());
    }
    return prefs.getInt(KEY_PP_FAILED_TRY, 0);
  }
  
  public static boolean isPasscodeChanged() {
	  return passcodeChanged;  
  }
  
  /**
   * Sets the in-memory flag; nothing is persisted.
   */
  public static void setPasscodeChanged(boolean changed) {
	  passcodeChanged = changed; 
  }
  
  /**
   * Country code from the default Locale; it may be empty when the locale has no country.
   */
  public static String getCountryCode() {
	  return Locale.getDefault().getCountry();
  }

  /**
   * Language and country are joined with no separator. Example: language "en" and country "GB"
   * give "enGB".
   */
  public static String getLocaleString() {
	  return Locale.getDefault().getLanguage() + Locale.getDefault().getCountry();
  }
  
  /**
   * Formats the zone's raw UTC offset, which ignores daylight saving, as sign, two-digit hours,
   * colon and two-digit minutes. Example: 19800000 ms gives "+05:30", and -12600000 gives
   * "-03:30". An offset of 0 gives "-00:00", because only positive hours take a plus sign.
   */
  public static String getTimeZoneOffset() {
	  // Dividing by 60000 gives whole minutes, % 60 keeps the minutes part, and abs makes it
	  // non-negative for zones west of UTC. Example: -12600000 gives -210 minutes, -30 after the
	  // remainder, and 30 after abs.
	  int tzMins = Math.abs((TimeZone.getDefault().getRawOffset() / 60000) % 60);
	  // Integer division truncates toward zero, so a negative offset keeps its sign in tzHours
	  // until the next lines flip it.
	  int tzHours = TimeZone.getDefault().getRawOffset() / 3600000;
	  
	  String offset = tzHours > 0 ? "+" : "-";
	  tzHours = tzHours < 0 ? 0 - tzHours : tzHours;
	  if (tzHours < 10) {
		  offset += "0" + String.valueOf(tzHours) + ":";
	  } else {
		  offset += String.valueOf(tzHours) + ":";
	  }
	  if (tzMins < 10) {
		  offset += "0" + String.valueOf(tzMins);
	  } else {
		  offset += String.valueOf(tzMins);
	  }
	  return offset;
  }
  
  /**
   * Private copy of getTimeZoneOffset with the same logic and output.
   */
  private static String formatTimeZoneOffset() {
	  int tzMins = Math.abs((TimeZone.getDefault().getRawOffset() / 60000) % 60);
	  int tzHours = TimeZone.getDefault().getRawOffset() / 3600000;
	  
	  String offset = tzHours > 0 ? "+" : "-";
	  tzHours = tzHours < 0 ? 0 - tzHours : tzHours;
	  if (tzHours < 10) {
		  offset += "0" + String.valueOf(tzHours) + ":";
	  } else {
		  offset += String.valueOf(tzHours) + ":";
	  }
	  if (tzMins < 10) {
		  offset += "0" + String.valueOf(tzMins);
	  } else {
		  offset += String.valueOf(tzMins);
	  }
	  return offset;
  }
  
  public static boolean setMsgReplyErrorCode(int errorCode) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putInt(KEY_MSG_REPLY_ERROR_CODE, errorCode);
      return prefsEditor.commit();
  }
  
  public static int getMsgReplyErrorCode() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // Returns 0 when no reply error code has been stored.
      return prefs.getInt(KEY_MSG_REPLY_ERROR_CODE, 0);
  }
  
  /**
   * Writes false; isClearAllMessagesWarning reads true until then.
   */
  public static boolean dismissClearAllMessagesWarning() {
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_CLEAR_ALL_MESSAGES_WARNING, false);
      return prefsEditor.commit();
  }
  
  public static boolean isClearAllMessagesWarning() {
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_CLEAR_ALL_MESSAGES_WARNING, true);
  }
  
  public static boolean setVpnUrsInProgress(boolean ursInProgress) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_VPN_URS_IN_PROGRESS, ursInProgress);
      return prefsEditor.commit();
  }
  
  public static boolean isVpnUrsInProgress() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // The VPN entries below are plain stored values with fallbacks of false, an empty string or
      // 0.
      return prefs.getBoolean(KEY_VPN_URS_IN_PROGRESS, false);
  }
  
  public static boolean setVpnUserName(String userName) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_USERNAME, userName);
      return prefsEditor.commit();
  }
  
  public static String getVpnUserName() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_USERNAME, "");
  }
  
  public static boolean setVpnFullName(String fullName) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_FULLNAME, fullName);
      return prefsEditor.commit();
  }
  
  public static String getVpnFullName() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_FULLNAME, "");
  }
  
  /**
   * Stored as a long; 0 when unset.
   */
  public static boolean setVpnMaxTimeout(long maxTimeout) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putLong(KEY_VPN_MAX_TIMEOUT, maxTimeout);
      return prefsEditor.commit();
  }
  
  public static long getVpnMaxTimeout() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getLong(KEY_VPN_MAX_TIMEOUT, 0);
  }
  
  public static boolean setVpnFirstAccess(long firstTimeAccess) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putLong(KEY_VPN_FIRST_ACCESS, firstTimeAccess);
      return prefsEditor.commit();
  }
  
  public static long getVpnFirstAccess() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getLong(KEY_VPN_FIRST_ACCESS, 0);
  }
  
  /**
   * Stored as an int, unlike the long timeout and first-access values.
   */
  public static boolean setVpnTimeDiff(int timeDiff) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putInt(KEY_VPN_TIME_DIFF, timeDiff);
      return prefsEditor.commit();
  }
  
  public static int getVpnTimeDiff() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getInt(KEY_VPN_TIME_DIFF, 0);
  }
  
  public static boolean setVpnStartUrl(String startUrl) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_START_URL, startUrl);
      return prefsEditor.commit();
  }
  
  public static String getVpnStartUrl() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_START_URL, "");
  }
  
  public static boolean setVpnHashStr(String hashStr) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_HASHSTR, hashStr);
      return prefsEditor.commit();
  }
  
  public static String getVpnHashStr() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      // The two hash strings are separate entries and each reads empty when unset.
      return prefs.getString(KEY_VPN_HASHSTR, "");
  }
  
  public static boolean setVpnSha256HashStr(String hashStr) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_SHA256_HASHSTR, hashStr);
      return prefsEditor.commit();
  }
  
  public static String getVpnSha256HashStr() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_SHA256_HASHSTR, "");
  }
  
  public static boolean setVpnWebEnabled(boolean webEnabled) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_VPN_WEB_ENABLED, webEnabled);
      return prefsEditor.commit();
  }
  
  public static boolean isVpnWebEnabled() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VPN_WEB_ENABLED, false);
  }
  
  public static boolean setVpnEnabled(boolean vpnEnabled) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_VPN_VPN_ENABLED, vpnEnabled);
      return prefsEditor.commit();
  }
  
  public static boolean isVpnEnabled() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VPN_VPN_ENABLED, false);
  }
  
  public static boolean setVpnMeetingEnabled(boolean meetingEnabled) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_VPN_MEETING_ENABLED, meetingEnabled);
      return prefsEditor.commit();
  }
  
  public static boolean isVpnMeetingEnabled() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VPN_MEETING_ENABLED, false);
  }
  
  public static boolean setVpnCanScheduleMeetings(boolean canScheduleMeetings) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_VPN_CAN_SCHEDULE_MEETINGS, canScheduleMeetings);
      return prefsEditor.commit();
  }
  
  public static boolean isVpnCanScheduleMeetings() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VPN_CAN_SCHEDULE_MEETINGS, false);
  }
  
  
  public static boolean setVpnFipsEnabled(boolean fipsEnabled) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_VPN_FIPS_ENABLED, fipsEnabled);
      return prefsEditor.commit();
  }
  
  public static boolean isVpnFipsEnabled() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VPN_FIPS_ENABLED, false);
  }
  
  public static boolean setVpnFipsEnforce(boolean fipsEnforce) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_VPN_FIPS_ENFORCE, fipsEnforce);
      return prefsEditor.commit();
  }
  
  public static boolean isVpnFipsEnforce() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VPN_FIPS_ENFORCE, false);
  }
  
  public static boolean setVpnEmailUrl(String emailUrl) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_EMAIL_URL, emailUrl);
      return prefsEditor.commit();
  }
  
  public static String getVpnEmailUrl() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_EMAIL_URL, "");
  }
  
  public static boolean setVpnCustomBookmarks(String customBookmarks) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_CUSTOM_BOOKMARKS, customBookmarks);
      return prefsEditor.commit();
  }
  
  public static String getVpnCustomBookmarks() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_CUSTOM_BOOKMARKS, "");
  }
  
  public static boolean setVpnRoleBookmarks(String roleBookmarks) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_ROLE_BOOKMARKS, roleBookmarks);
      return prefsEditor.commit();
  }
  
  public static String getVpnRoleBookmarks() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_ROLE_BOOKMARKS, "");
  }
  
  public static boolean setVpnSessionActive(boolean sessionActive) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_VPN_SESSION_ACTIVE, sessionActive);
      return prefsEditor.commit();
  }
  
  public static boolean isVpnSessionActive() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VPN_SESSION_ACTIVE, false);
  }
  
  public static boolean setVpnSessionSslCert(String sessionSslCert) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_SESSION_SSL_CERT, sessionSslCert);
      return prefsEditor.commit();
  }
  
  public static String getVpnSessionSslCert() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_SESSION_SSL_CERT, "");
  }
  
  public static boolean setVpnSessionAccelSmcUrl(String sessionAccelSmcUrl) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_SESSION_ACCEL_SMCURL, sessionAccelSmcUrl);
      return prefsEditor.commit();
  }
  
  public static String getVpnSessionAccelSmcUrl() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_SESSION_ACCEL_SMCURL, "");
  }
  
  /**
   * Stored as an int rather than a boolean; 0 when unset.
   */
  public static boolean setVpnSessionAccelEnabled(int accelEnabled) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putInt(KEY_VPN_SESSION_ACCEL_ENABLED, accelEnabled);
      return prefsEditor.commit();
  }
  
  public static int getVpnSessionAccelEnabled() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getInt(KEY_VPN_SESSION_ACCEL_ENABLED, 0);
  }
  
  /**
   * Records whether a trusted server certificate is required and which server set that
   * requirement. It returns true without writing when the current certificate or host name is not
   * verified, and also when the requested value equals the stored one. Otherwise it returns the
   * commit result.
   */
  public static boolean setTrustEnforcement(boolean required, String serverId) { 
	  boolean retVal = true;
	  // Both checks come from the SSL helper classes before anything is read or written.
	  if (!SSLUtilities.isServerCertTrusted() ||
		    !CertHostnameVerifier.isCertHostnameVerified()) {
			  FileLogger.logDebug("server " + serverId + " is not trusted, it cannot change shared pref settings. ");
			  return retVal;
		}
	  boolean storedRequired = PreferenceStore.isVpnTrustedServerCertRequired();
	  // Turning the requirement off is allowed only for the server whose id was recorded when it
	  // was turned on. Example: stored true with server "a". A request for false from "b" is
	  // logged and ignored, returning true. The same request from "a" clears the id and stores
	  // false.
	  if (storedRequired && (storedRequired != required)) {
		  // Only the server that set the requirement can turn it off.
		  String storedServerId = PreferenceStore.getVpnServerId();
		  if (storedServerId.equals(serverId)) {
			  if (!initialized) {
				  initialize(JunosApplication.getInstance());
			  }
			  // Clear the server id so that when it is changed back to 'required' state,
			  // the next setting is remembered.
			  PreferenceStore.setVpnServerId("");
			  // The cleared id was already committed by setVpnServerId; this commit writes the
			  // flag.
			  prefsEditor.putBoolean(KEY_VPN_TRUSTED_SERVER_CERT_REQUIRED, required);
			  FileLogger.logDebug("set trust enforcement to false and clear serverId. ");
			  retVal = prefsEditor.commit();
		  } else {
			  FileLogger.logDebug("cannot set trust enforcement to false as the new serverId " + serverId + " doesn't match the current serverId " + storedServerId);
		  }
	  } else if (!storedRequired && (storedRequired != required)) {
		  // Turning the requirement on records the requesting server's id, so only that server can
		  // later turn it off.
		  if (!initialized) {
			  initialize(JunosApplication.getInstance());
		  }
		  // The id is committed in its own call before the flag is put and committed.
		  PreferenceStore.setVpnServerId(serverId);
		  prefsEditor.putBoolean(KEY_VPN_TRUSTED_SERVER_CERT_REQUIRED, required);
		  FileLogger.logDebug("set trust enforcement to true with serverId: " + serverId);
		  retVal = prefsEditor.commit();	  
	  }
	  return retVal; 
  }
  
  public static boolean isVpnTrustedServerCertRequired() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getBoolean(KEY_VPN_TRUSTED_SERVER_CERT_REQUIRED, false);
  }
  
  /**
   * Private, so the server id changes only through setTrustEnforcement.
   */
  private static boolean setVpnServerId(String serverId) { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(KEY_VPN_SERVER_ID, serverId);
      return prefsEditor.commit();
  }
  
  /**
   * Empty string when unset, which lets setTrustEnforcement call equals on it without a null
   * check.
   */
  public static String getVpnServerId() { 
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(KEY_VPN_SERVER_ID, "");
  }
  
  /***
   * Utility methods for key/value storage
   */
  
  public static boolean putStringPref(String key, String value) {
      // The generic string accessors take any key, so they share one namespace with the private
      // KEY_ constants. A key string equal to one of those constants reads or overwrites that
      // setting.
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.putString(key, value);
      return prefsEditor.commit();
  }
  
  /**
   * Returns null when the key is absent, unlike getStringPrefOrEmpty.
   */
  public static String getStringPref(String key) {
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(key, null);
  }
  
  private static String getStringPrefOrEmpty(String key) {
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      return prefs.getString(key, "");
  }
  
  /**
   * Removes one entry and commits; the matching getter then returns its fallback.
   */
  public static boolean removePref(String key) {
      if  (!initialized) {
          initialize(JunosApplication.getInstance());
      }
      prefsEditor.remove(key);
      return prefsEditor.commit();
  }
  

  // Stores the HMAC of the value when a key is available, otherwise the value itself
  private static boolean putEncryptedString(String type, String value) {
		// Stores the plain value when the value is empty, when the HMAC key is empty, or when
		// DeviceUtils.hmacString returns an empty result. The entry alone does not show which form
		// was stored.
		if (!initialized) {
			initialize(JunosApplication.getInstance());
		}
		// getHmacKey creates and stores a key on first use, so this call can write to the store
		// before the value itself is put.
		final String hmacKey = getHmacKey();
		if(!TextUtils.isEmpty(value) && !TextUtils.isEmpty(hmacKey)) {
			final String hmacValue = DeviceUtils.hmacString(hmacKey, value);
			if(!TextUtils.isEmpty(hmacValue)) {
				prefsEditor.putString(type, hmacValue);
				return prefsEditor.commit();
			}
		}
		prefsEditor.putString(type, value);
		return prefsEditor.commit();
	}
	
	private  static boolean resetDbVirusList() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        
        prefsEditor.putString(KEY_DB_VIRUS_LIST, DB_HELPER_FILENAME);
        return prefsEditor.commit();
    }
    
    public static String getDbVirusList() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Falls back to DB_HELPER_FILENAME, the same name that initialize writes.
        return prefs.getString(KEY_DB_VIRUS_LIST, DB_HELPER_FILENAME);
    }

    public static String getVgDbVersion() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getString(KEY_VG_DB_VERSION, appVersion);
    }
    
    public static boolean setVgDbVersion(String vgDBVersion) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_VG_DB_VERSION, vgDBVersion);
        return prefsEditor.commit();
    }
    
    public static String getMalwareDbVersion() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        // Malware and prohibited database versions read as empty strings when unset.
        return prefs.getString(KEY_MALWARE_DB_VERSION, "");
    }
    
    public static boolean setMalwareDbVersion(String malwareDBVersion) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_MALWARE_DB_VERSION, malwareDBVersion);
        return prefsEditor.commit();
    }
    
    public static String getProhibitedDbVersion() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        } 
        return prefs.getString(KEY_PROHIBITED_DB_VERSION, "");
    }
    
    public static boolean setProhibitedDbVersion(String prohibitedDBVersion) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putString(KEY_PROHIBITED_DB_VERSION, prohibitedDBVersion);
        return prefsEditor.commit();
    }
    
    public static boolean isScanCard() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SCAN_CARD, false);
  }
    
    public static boolean setScanCard(boolean scanCard) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SCAN_CARD, scanCard);
        return prefsEditor.commit();
    }
    
    public static boolean isScanFile() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SCAN_FILE, false);
    }
    
    public static boolean setScanFile(boolean scanFile) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SCAN_FILE, scanFile);
        return prefsEditor.commit();
    }
    
    public static boolean isScanArchive() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SCAN_ARCHIVE, false);
    }
    
    public static boolean setScanArchive(boolean scanArchive) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SCAN_ARCHIVE, scanArchive);
        return prefsEditor.commit();
    }

    /**
     * Media scanning defaults to true, unlike the card, file and archive options, which default to
     * false.
     */
    public static boolean isScanMedia() {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        return prefs.getBoolean(KEY_SCAN_MEDIA, true);
    }
    
    public static boolean setScanMedia(boolean scanMedia) {
        if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
        prefsEditor.putBoolean(KEY_SCAN_MEDIA, scanMedia);
        return prefsEditor.commit();
    }
    
    public static boolean markHaveDeviceProfile() {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      prefsEditor.putBoolean(KEY_HAVE_DEVICE_PROFILE, true);
      return prefsEditor.commit();
    }
    
    public static boolean getHaveDeviceProfile() {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      // False until markHaveDeviceProfile writes true.
      return prefs.getBoolean(KEY_HAVE_DEVICE_PROFILE, false);
    }
    
    public static boolean setProfileUpdateAttemptedTime(long time) {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      prefsEditor.putLong(KEY_PROFILE_UPDATE_ATTEMPTED_TIME, time);
      return prefsEditor.commit();
    }
    
    public static long getProfileUpdateAttemptedTime() {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      // Attempt time and stored version code read 0 when unset.
      return prefs.getLong(KEY_PROFILE_UPDATE_ATTEMPTED_TIME, 0);
    }
    
    public static boolean setStoredVersionCode(int code) {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      prefsEditor.putInt(KEY_STORED_VERSION_CODE, code);
      return prefsEditor.commit();
    }
    
    public static int getStoredVersionCode() {
      if (!initialized) {
        initialize(JunosApplication.getInstance());
      }
      return prefs.getInt(KEY_STORED_VERSION_CODE, 0);
    }
    
    /**
     * Marks the compliance parameter at the given index as changed.
     * Use setComplianceValue for compliance changes.
     */
    private static boolean markComplianceChanged(int index) {
    	// Sets the bit for index in the stored mask and writes the mask only when that bit was
    	// clear; it returns false when the bit was already set. Example: mask 1 (slot 0) with
    	// index 8 gives 1 | 256 = 257, which is stored.
    	if (!initialized) {
              initialize(JunosApplication.getInstance());
          }
    	
    	long bits = getComplianceParameterBits();
    	// 1 << index is computed as an int and then widened to long for the OR.
    	long newbits = ((1 << index) | bits);
    	if (bits != newbits) {
    		 return setComplianceParameterBits(newbits);
    	} 
    		 
    	return false;
	}
    
    /**
     * Stores value under the compliance key for index only when it differs from the stored value,
     * which defaults to 0. After a successful commit it marks the slot in the change mask and, if
     * sendReport is true, schedules a report. Example: on a fresh store, setting slot 7 to 0
     * returns false and marks nothing, while setting it to 1 writes, sets bit 7 and returns true.
     */
    public static boolean setComplianceValue(int index, int value, boolean sendReport) {
    	if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
    	
    	boolean result = false;
    	if (value != getComplianceValue(index)) {
    		prefsEditor.putInt(KEY_COMPLIANCE_KEY_PREFIX + ReportTimer.COMPLIANCE_KEYS[index], value);
    		result = prefsEditor.commit();
    		
    		if (result) {
    			// The mask result is ignored, so an already-set bit does not change the return
    			// value.
    			markComplianceChanged(index); 
    			
    			if (sendReport) {
    				// call the service and kick off report
    				ReportTimer.scheduleReport(JunosApplication.getInstance(), 120000L);
    			}
    		}
    	}
    	return result;
    }
    
    public static int getComplianceValue(int index) {
    	if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
    	
    	// Returns 0 for a slot that has never been written.
    	return prefs.getInt(KEY_COMPLIANCE_KEY_PREFIX + ReportTimer.COMPLIANCE_KEYS[index], 0);	
	}
    
    /**
     * Overwrites the whole mask, unlike markComplianceChanged, which only adds bits.
     */
    public static boolean setComplianceParameterBits(long bits) {
    	if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
    	
    	prefsEditor.putLong(KEY_COMPLIANCE_PARAMETER_BITS, bits);
    	return prefsEditor.commit();
	}
    
    public static long getComplianceParameterBits() {
    	if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
    	
    	// Returns 0 when no bits have been stored.
    	return prefs.getLong(KEY_COMPLIANCE_PARAMETER_BITS, 0);	
	}
    
    public static boolean setCompliancePostRequestTime(long time) {
    	if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
    	
    	prefsEditor.putLong(KEY_COMPLIANCE_POST_REQUEST_TIME, time);
    	return prefsEditor.commit();	
	}
    
    public static long getCompliancePostRequestTime() {
    	if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
    	// Returns 0 when no post request time has been stored.
    	return prefs.getLong(KEY_COMPLIANCE_POST_REQUEST_TIME, 0);	
	}
    
    /**
     * Writes the four threat counts into compliance slots 2 to 5 without a report for each slot.
     * It schedules one report if any slot changed, then stores their sum.
     */
    public static boolean saveThreatCounts(int malware, int fileThreats, int prohibitedApps, int cleansedThreats) {
    	if (!initialized) {
            initialize(JunosApplication.getInstance());
        }
    	boolean changed = false; 
    	
    	// the four threat counts are stored at compliance indices 2 to 5
    	int index = 2;
    	// index++ passes the current index and then advances it, so the four calls use 2, 3, 4 and
    	// 5 in that order.
    	if (PreferenceStore.setComplianceValue(index++, malware, false)) {
    		changed = true;
    	}
    	
    	if (PreferenceStore.setComplianceValue(index++, fileThreats, false)) {    		
    		changed = true;
    	}
    	
    	if (PreferenceStore.setComplianceValue(index++, prohibitedApps, false)) {
    		changed = true;
    	}
    	
    	if (PreferenceStore.setComplianceValue(index++, cleansedThreats, false)) {
    		changed = true;
    	}
    	
    	// A single report covers all changed slots, with the same 120000 argument that
    	// setComplianceValue uses.
    	if (changed) {
    		// call the service and kick off report
			ReportTimer.scheduleReport(JunosApplication.getInstance(), 120000L);
    	}
    	
    	// Example: 3 malware, 1 file threat, 0 prohibited apps and 2 cleansed threats store 6. The
    	// sum is written even when no slot changed.
    	int currentValue = malware + fileThreats + prohibitedApps + cleansedThreats;
    	
    	prefsEditor.putInt(KEY_SAVED_THREAT_COUNT_VALUE, currentValue);
    	return prefsEditor.commit();	
	}
    
}
