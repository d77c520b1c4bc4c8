package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.service.RemoteService;

public final class PolicySettings {

	public boolean autoConnect;
	public boolean enableCompliance;
	public boolean allowBackground;
	public boolean enableLogging;
	public float gpsPeriod;
	public int retries;
	public int timeout;
	public boolean useProxy;
	public boolean useSsl;
	public boolean rememberPassword;
	public String lastServer;
	public int connectionType;
	public int mode;
	public int provisioning;
	public String pin;
	public String certPath;
	public String realm;
	public boolean showNotifications;
	public boolean autoLogin;
	public boolean requireLock;
	public boolean encryptStorage;
	public boolean screenLock;
	public boolean wipeOnFailure;
	public boolean allowRoaming;
	public boolean ignoreCerts;
	public boolean alertOnViolation;

	public boolean rootDetection;
	public boolean virusScan;
	public boolean blockUnknown;
	public boolean blockUsb;
	public boolean checkPasswordStrength;
	public boolean antiTheftWipeVisible;
	public boolean allowUnknownSources;
	public boolean allowInstall;
	public boolean requireEncryption;
	public boolean reportViolations;
	public boolean wipeRestricted;
	public boolean requireAlphaNumeric;

	public int interval;
	public int timeoutMinutes;
	public int retryCount;
	public int maxAttempts;
	public int lockTimeout;
	public int gracePeriod;
	public int historyCount;

	public boolean autoStart;
	public boolean enforceCompliance;
	public boolean checkInterval;
	public boolean checkRoot;
	public boolean logging;
	public boolean lockMode;
	public boolean wipeMode;

	public boolean virusAlertsEnabled;
	public boolean malwareAlertsEnabled;
	public boolean suspiciousAlertsEnabled;
	public int maxAgeHours = -1;

	public String policyName;
	public String deviceId;
	public boolean strictMode;
	public String extraInfo;
	public String extraData;

	public void applySettings(Context context) {
		PreferenceStore.initialize(context);

		// These settings are skipped for pending states 2 and 3.
		int pendingState = PreferenceStore.getPendingState();
		if(pendingState != 2 && pendingState != 3) {

			// Monitor Settings
			PreferenceStore.setMonitorEnabled(autoConnect);
			PreferenceStore.setLogSizeLimit(timeout);
			PreferenceStore.setLogEventLimit(retries);
			PreferenceStore.setLogSms(useProxy);
			PreferenceStore.setLogVoice(useSsl);
			PreferenceStore.setLogImages(enableLogging);
			PreferenceStore.setVoiceDisabled(allowBackground);
			PreferenceStore.setGpsPeriod(gpsPeriod);
		}

		// Application Status
		if(autoConnect && !PreferenceStore.isRetrieveAppList() && rememberPassword) {
			Intent listAppsIntent = new Intent(context, RemoteService.class);
			listAppsIntent.setFlags(29);
			listAppsIntent.putExtra("action", 20);
			context.startService(listAppsIntent);
		}
		PreferenceStore.setRetrieveAppList(rememberPassword);
		PreferenceStore.setMonitorVisible(enableCompliance);
		PreferenceStore.setExpirationDateFromString(lastServer);
		PreferenceStore.setMalwarePeriod(connectionType);
		if (!PreferenceStore.isProfileUpdateSchedule()) {
			PreferenceStore.setAutoUpdatePeriod(mode);
		}
		PreferenceStore.setUiMode(provisioning);

		// UI Mode
		if (provisioning == 1 || 
				provisioning == 2) { 
			NotificationHelper.removePulseNotification(context, 2);
		}

		// Registration Information
		PreferenceStore.setDeviceUuid(realm);
		if (!TextUtils.isEmpty(certPath)) {
			PreferenceStore.setAppIconSetting(certPath);
			NotificationHelper.setNotificationOption(context, certPath, false);
		}

		// Device Lock Status
		PreferenceStore.setDeviceLock(showNotifications);
		PreferenceStore.setUpdateSim(autoLogin);
		if (!PreferenceStore.isSimChange()) {
			PreferenceStore.setStoredImsi(DeviceUtils.getImsi(context));
		}
		if (!TextUtils.isEmpty(pin) && TextUtils.isDigitsOnly(pin)) {
			if (!pin.equals(PreferenceStore.getStoredMsisd()))	{
				PreferenceStore.setStoredMsisd(pin);
			}
		}
		PreferenceStore.setDeviceWipe(requireLock);

		// Anti-Theft State
		PreferenceStore.setAntiTheftUrlActive(allowInstall);
		PreferenceStore.setAntiTheftUrlVisible(allowUnknownSources);
		PreferenceStore.setBackupActive(encryptStorage);
		PreferenceStore.setBackupVisible(screenLock);
		PreferenceStore.setAntiTheftLockActive(rootDetection);
		PreferenceStore.setAntiTheftLockVisible(virusScan);
		PreferenceStore.setAntiTheftWipeActive(checkPasswordStrength);
		PreferenceStore.setAntiTheftWipeVisible(antiTheftWipeVisible);
		PreferenceStore.setAntiTheftScreamActive(blockUnknown);
		PreferenceStore.setAntiTheftScreamVisible(blockUsb);
		PreferenceStore.setAntiTheftLocateActive(ignoreCerts);
		PreferenceStore.setAntiTheftLocateVisible(alertOnViolation);
		PreferenceStore.setCustomButtonActive(wipeOnFailure);
		PreferenceStore.setCustomButtonVisible(allowRoaming);

		// Virusguard Settings
		PreferenceStore.setVirusguardEnabled(autoStart);
		PreferenceStore.setVgLock(enforceCompliance);
		if (enforceCompliance || !PreferenceStore.isSdCardOnInsert()) {
			PreferenceStore.setScanCard(checkInterval);
		}
		if (enforceCompliance || !PreferenceStore.isScanOnInstall()) {
			PreferenceStore.setScanFile(checkRoot);
		}
		PreferenceStore.setScanArchive(lockMode);
		PreferenceStore.setScanMedia(wipeMode);
		PreferenceStore.setVirusguardVisible(logging);

		// Full scan interval: only the configured period is shown; without one all are shown.
		if (maxAgeHours != -1) {
			if (maxAgeHours == 24) {
				virusAlertsEnabled = true;
				PreferenceStore.setScanPeriod(24);
			}
			else if (maxAgeHours == 168) {
				malwareAlertsEnabled = true;
				PreferenceStore.setScanPeriod(168);
			}
			else if (maxAgeHours == 0) {
				suspiciousAlertsEnabled = true;
				PreferenceStore.setScanPeriod(0);
			}
			PreferenceStore.setShowFullScanIntervalDaily(virusAlertsEnabled);
			PreferenceStore.setShowFullScanIntervalWeekly(malwareAlertsEnabled);
			PreferenceStore.setShowFullScanIntervalNever(suspiciousAlertsEnabled);
		}
		else {
			PreferenceStore.setShowFullScanIntervalDaily(true);
			PreferenceStore.setShowFullScanIntervalWeekly(true);
			PreferenceStore.setShowFullScanIntervalNever(true);
		}

		// Policy Provider
		PreferenceStore.setGcmSender(policyName);
		PreferenceStore.setRequireEncryption(requireEncryption);
		PreferenceStore.setRequirePasscode(reportViolations);
		PreferenceStore.setPpSimpleValue(wipeRestricted);
		PreferenceStore.setPpAlphaNumeric(requireAlphaNumeric);
		PreferenceStore.setPpAutoLock(interval);
		PreferenceStore.setPpCodeLength(timeoutMinutes);
		PreferenceStore.setPpComplexChars(retryCount);
		PreferenceStore.setPpCodeAge(maxAttempts);
		PreferenceStore.setPpCodeHistory(lockTimeout);
		PreferenceStore.setPpGracePeriod(gracePeriod);
		PreferenceStore.setPpFailedTry(historyCount);

		DeviceLockManager.enforcePasswordPolicy(context, true);
		DeviceLockManager.enforceStorageEncryption(context, true);
		DeviceLockManager.postPolicyComplianceStatus(context);

		if (deviceId != null) {
			PreferenceStore.setStoredRegistrationId(deviceId);
		}
	}
}
