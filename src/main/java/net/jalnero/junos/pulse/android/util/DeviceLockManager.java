/*
 * Locks and unlocks the device through the platform DevicePolicyManager. It also pushes the stored
 * passcode and storage-encryption policies to the device and records how far each has been met.
 * Lock, unlock and reset calls change the device password and temporarily cut the screen-off
 * timeout; an alarm broadcast later calls resetAutoLockMs to put the saved timeout back. The
 * enforcement methods turn the device state into one of the status codes below and store it in
 * PreferenceStore. Any change clears the "posted" flag, so the next postPolicyComplianceStatus
 * call reports it through RemoteService. The manager and admin component are held in static fields
 * that most methods fill in before use.
 */
package net.jalnero.junos.pulse.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.PasswordPolicy;
import android.app.enterprise.RestrictionPolicy;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.security.SecureRandom;

import net.jalnero.junos.pulse.android.receiver.PulseReceiver;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * All members are static and the class holds process-wide state in its static fields, so every
 * caller shares the same device-policy handle and reset flag.
 */
public final class DeviceLockManager {
  /**
   * Result codes returned by unlockScreen, lockScreen, resetPassword and isDeviceAdminActive; they
   * are a separate numbering from the status codes below.
   */
  public final static int RESULT_NONE = 0;
  public final static int RESULT_SUCCESS = 1;
  public final static int RESULT_FAILED = 2;
  public final static int RESULT_DEFERRED = 3;
  public final static int RESULT_CANCELLED = 4;
  public final static int RESULT_PENDING = 5;

  /*
   * Status codes for password policy enforcement (PPE) and storage encryption.
   * STATUS_NAMES holds the name of each status code.
   */
  public final static int NOT_INITIALIZED = 0;				// Status is not populated yet
  public final static int APP_NOT_ENABLED = 1;				// Pulse Application is disabled
  public final static int INTERNAL_STORAGE_ENCRYPTED = 2;	// Internal Storage is Encrypted
  public final static int EXTERNAL_STORAGE_ENCRYPTED = 3;	// External Storage is Encrypted
  public final static int INTERNAL_EXTERNAL_STORAGE_ENCRYPTED = 4;// Internal and External Storage is Encrypted
  public final static int IN_PROGRESS = 5;					// Encryption is in progress
  public final static int NOTIFICATION_SHOWN = 6;			// Notification is shown to user which triggers a launch activity
  public final static int REQUEST_MADE = 7;				// Launched activity to change passcode or start encryption
  public final static int NOT_REQUIRED = 8;				// No policy requires it
  public final static int DEVICE_ADMIN_NOT_ENABLED = 9;	// Device Administration is disabled for Pulse
  public final static int LOW_API_LEVEL = 10;				// Device API level is not supported
  public final static int PASSWORD_NOT_SUFFICIENT = 11;	// User Passcode is not sufficient to enable encryption
  public final static int NOT_SUPPORTED_BY_OS = 12;		// Encryption is not supported by OS
  public final static int ERROR_ENCOUNTERED = 13;			// An unknown error case
  public final static int PASSWORD_PROTECTED = 14;			// Device has a passcode that satisfies the policy

  /**
   * Indexed by status code, so position i must name code i; the 15 entries cover codes 0 through
   * 14, and a new code needs its name appended at the matching index.
   */
  public final static String[] STATUS_NAMES = {"NotInitialized",
      "AppNotEnabled", "InternalStorageEncrypted", "ExternalStorageEncrypted",
      "InternalExternalStorageEncrypted", "InProgress", "NotificationShown",
      "RequestMade", "NotRequired", "DeviceAdminNotEnabled", "LowApiLevel",
      "PasswordNotSufficient", "NotSupportedByOS", "ErrorEncountered", "PasswordProtected"};

  /**
   * Assigned by isDeviceAdminActive, initializeLockManager and the enforcement Impl methods.
   * lockScreen, resetPassword and isExistingPasswordSufficient use it without fetching it, so they
   * depend on one of those having run first in this process.
   */
  private static DevicePolicyManager devicePolicyManager;
  /**
   * Admin component read from PreferenceStore together with devicePolicyManager; passed to every
   * DPM setter so the policies are recorded against this admin.
   */
  private static ComponentName adminComponent;
  // Device password has been reset.  This flag only exists in memory
  // and will be lost if the process is killed.
  private static boolean passwordResetPending;

  /**
   * Returns RESULT_SUCCESS or RESULT_NONE from resetPassword when the device admin is active,
   * RESULT_PENDING when an empty password is refused on encrypted storage, and RESULT_FAILED when
   * the request is handed to RemoteService because the admin is not active. An empty or null
   * password means remove the lock.
   */
  public static int unlockScreen(Context context, String password) {
    int result;
    if (isDeviceAdminActive(context) == RESULT_SUCCESS) {
      result = resetPassword(context, password);
    } else {
      Intent intent = new Intent(context, RemoteService.class);
      intent.setFlags(29);
      intent.putExtra("action", 35);
      context.startService(intent);
      result = RESULT_FAILED;
    }
    // The device-lock flag is cleared only for an empty password that was either applied or handed
    // off; RESULT_PENDING and RESULT_NONE leave the device marked as locked.
    if ((result == RESULT_SUCCESS || result == RESULT_FAILED)
        && TextUtils.isEmpty(password)) {
      PreferenceStore.setDeviceLock(false);
      if (result == RESULT_SUCCESS) {
        // The auto-lock timeout is restored only when the password was actually reset here, since
        // the hand-off path never changed the timeout.
        resetAutoLockMs(context);
      }
    }
    // Both request flags are cleared on every path, including failure, so a pending lock or unlock
    // request is not acted on twice.
    PreferenceStore.setLockRequested(false);
    PreferenceStore.setUnlockRequested(false);
    // The current line number is stored (empty string when unavailable) so later code can compare
    // against it.
    String currentMsisdn = DeviceUtils.getMsisdnFromLine1(context);
    if (currentMsisdn == null) {
      currentMsisdn = "";
    }
    PreferenceStore.setStoredMsisd(currentMsisdn);
    // Only whether a password was supplied is logged, never the password itself.
    FileLogger.logDebug("unlockScreen with password: "
        + !TextUtils.isEmpty(password) + " currentMsisd=" + currentMsisdn);
    return result;
  }

  /**
   * Returns RESULT_SUCCESS after locking through the device admin, RESULT_DEFERRED when a password
   * change is needed but none was given and forceLock is false, RESULT_NONE when the platform
   * rejects the new password, RESULT_CANCELLED when the admin is inactive and there is neither a
   * key nor forceLock, and RESULT_FAILED when the lock is handed to RemoteService.
   */
  public static int lockScreen(Context context, String lockKey,
      boolean forceLock) {
    // put the device on sleep
    int mapped_result = RESULT_NONE;
    // This call also fills devicePolicyManager and adminComponent, which
    // isExistingPasswordSufficient and the rest of this branch read.
    if (isDeviceAdminActive(context) == RESULT_SUCCESS) {
      // A new password is set only when the current one does not meet the policy in force; if it
      // does, the device is locked with the password the user already knows.
      boolean toResetPassword = !isExistingPasswordSufficient();
      if (toResetPassword) {
        if (TextUtils.isEmpty(lockKey)) {
          if(!forceLock){
            FileLogger.logDebug("Lock command with empty password: existing password insufficient");
            return RESULT_DEFERRED;
          } else {
            FileLogger.logDebug("forceLock: Generate a random password.");
            // With forceLock and no server key, a random password meeting the current policy is
            // generated, so the user cannot unlock without a later reset.
            lockKey = generateRandomPassword(context);
          }
        } else {
          FileLogger.logDebug("Locking device with server-provided password");
        }
        // Set before the reset call so isPasswordResetPending reports true while the change is in
        // flight; it is cleared again if the platform refuses the password.
        passwordResetPending = true;
        if (!devicePolicyManager.resetPassword(lockKey, 0)) {
          passwordResetPending = false;
          FileLogger.logDebug("lockScreen: resetPassword failed");
          return RESULT_NONE;
        }
      } else {
        // The stored lock key is cleared because the device stays locked with its existing
        // password rather than a server key.
        PreferenceStore.setLockKey("");
        FileLogger.logDebug("No password change, device locked with existing password");
      }
      // disable debugging for an enterprise client
      if (DeviceUtils.isSamsungApiAvailable(235)) {
        try {
          EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
          RestrictionPolicy policy = edm.getRestrictionPolicy();
          policy.setUsbDebuggingEnabled(false);
        } catch (SecurityException e) {
          FileLogger.logErrorWithThrowable("Security Exception in Samsung", e);
        }
      }
      // actually lock the device, first save screen off time in ms
      long autoLockMs = devicePolicyManager.getMaximumTimeToLock(null);
      FileLogger.logDebug("lockScreen calling lockNow toResetPassword="
          + toResetPassword + " autoLockMs=" + autoLockMs);
      devicePolicyManager.setMaximumTimeToLock(adminComponent, 1);
      devicePolicyManager.lockNow();
      // Screen should get locked and we will save autoLockMs in reset function
      PreferenceStore.setDeviceLockTimestamp(System.currentTimeMillis());
      // Together with the timestamp, this records that a restore is due; resetAutoLockMs writes -1
      // once the value has been applied again.
      PreferenceStore.setAutoLockMs(autoLockMs);
      Context applicationContext = context;
      Intent intent = new Intent(applicationContext, PulseReceiver.class);
      intent.setAction("resetAutoLockMs");
      // FLAG_CANCEL_CURRENT replaces any earlier pending "resetAutoLockMs" broadcast, so only one
      // restore alarm exists at a time.
      PendingIntent am = PendingIntent.getBroadcast(applicationContext, 0,
          intent, PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager alarmManager = (AlarmManager) context
          .getSystemService(Context.ALARM_SERVICE);
      // add 0 ms operation at the alarm queue so resetAutoLockMs() gets called
      // again soon after the device is unlocked next time.
      alarmManager.set(AlarmManager.RTC_WAKEUP, 0, am);
      mapped_result = RESULT_SUCCESS;
    } else {
      // Without a device admin there is no way to set a password here, so a lock with no key is
      // dropped unless forceLock asks for it.
      if(TextUtils.isEmpty(lockKey) && !forceLock) {
        //don't trigger legacy screen lock without a valid password.
        FileLogger.logDebug("Lock command with empty password: legacy lock");
        return RESULT_CANCELLED;
      }
      FileLogger.logDebug("Legact Lock Triggered");
      Intent intent = new Intent(context, RemoteService.class);
      intent.setFlags(29);
      intent.putExtra("action", 36);
      context.startService(intent);
      mapped_result = RESULT_FAILED;
    }
    return mapped_result;
  }

  /*
   * Check whether our password policy is enforced.
   *
   * @param context Application context required by some DPM functions.
   * @param postStatusUpdate Launch the activity to set a new password when the
   * current password is not sufficient.
   * @param skipChecks Report the device admin as not enabled without checking.
   */
  public static int checkPasswordPolicyEnforcement(Context context,
      boolean postStatusUpdate, boolean skipChecks) {
    // The Impl method computes the status; this wrapper only decides whether to persist it.
    int currStatus = checkPasswordPolicyEnforcementImpl(context,
        postStatusUpdate, skipChecks);
    // A stored change also clears the posted flag, which makes the next postPolicyComplianceStatus
    // call send the new status. Keeping REQUEST_MADE over NOTIFICATION_SHOWN preserves the record
    // that the password screen was already opened when a later check only shows the notification.
    int oldStatus = PreferenceStore.getPpEnforcementStatus();
    // Store a status change, except a change from REQUEST_MADE to NOTIFICATION_SHOWN.
    if((currStatus != oldStatus) &&
       !((oldStatus == REQUEST_MADE) && (currStatus == NOTIFICATION_SHOWN))) {
      FileLogger.logDebug("checkPasswordPolicyEnforcement: status changed from "
          + oldStatus + " to " + currStatus);
      PreferenceStore.setPpEnforcementStatus(currStatus);
      PreferenceStore.setPolicyStatusPosted(false);
    }
    return currStatus;
  }

  /*
   * Post the current status including Storage Encryption Status.
   */
  public static void postPolicyComplianceStatus(Context context) {
    // The flag is set before the service starts, so each stored status change is posted once.
    // While the app is disabled the flag stays false, and the post happens on the first call after
    // the app is enabled.
    if (!PreferenceStore.isPolicyStatusPosted()) {
      if (PreferenceStore.isApplicationEnabled()) {
        PreferenceStore.setPolicyStatusPosted(true);
        Intent intent = new Intent(context, RemoteService.class);
        intent.setFlags(29);
        intent.putExtra("action", 48);
        context.startService(intent);
        FileLogger.logInfo2("postPolicyComplianceStatus called");
      }
    }
  }

  /*
   * Apply the password policy on the device and store the resulting status.
   */
  public static void enforcePasswordPolicy(Context context,
      boolean firstChance) {
    // With firstChance true, an insufficient password leads to the set-new-password screen being
    // opened instead of only a notification, unless SIM lock is on.
    int currStatus = enforcePasswordPolicyImpl(context, firstChance);
    // enforcePasswordPolicyImpl may already have stored the status through
    // checkPasswordPolicyEnforcement, in which case this comparison sees no change.
    int oldStatus = PreferenceStore.getPpEnforcementStatus();
    if((currStatus != oldStatus) &&
       !((oldStatus == REQUEST_MADE) && (currStatus == NOTIFICATION_SHOWN))) {
      FileLogger.logDebug("enforcePasswordPolicy: status changed from "
          + oldStatus + " to " + currStatus);
      PreferenceStore.setPpEnforcementStatus(currStatus);
      PreferenceStore.setPolicyStatusPosted(false);
    }

    /*
     * Reset the passcode policy changed flag, as the changes if any
     * are applied.
     */
    PreferenceStore.setPasscodeChanged(false);
  }

  /*
   * Return true if a password reset has happened and the result is pending.
   * The result is lost if the process is killed.
   */
  public static boolean isPasswordResetPending() {
    return passwordResetPending;
  }

  /**
   * Only checks the password; it never opens the password screen and always does the device-admin
   * check.
   */
  public static int checkPasswordPolicy(Context context) {
    return checkPasswordPolicyEnforcement(context, false, false);
  }

  /**
   * Sets newPassword as the device password, or clears it when empty, while relaxing the minimum
   * length and quality so the platform accepts it. When a passcode is not required, the previous
   * limits are put back afterwards. When a passcode is required and the password is empty, the
   * limits stay cleared and the policy is reapplied through enforcePasswordPolicy. Returns
   * RESULT_SUCCESS or RESULT_NONE from the platform reset, or RESULT_PENDING with nothing changed.
   */
  private static int resetPassword(Context context, String newPassword) {
    boolean requirePasscode = PreferenceStore.isRequirePasscode();
    if (TextUtils.isEmpty(newPassword)) {
      boolean isInternalEncrypted = false;
      // an empty password is not set while the storage is encrypted
      if (DeviceUtils.isSamsungApiAvailable(236)) {
        try {
          SecurityPolicy sPolicy = new EnterpriseDeviceManager(context)
              .getSecurityPolicy();
          if (sPolicy != null) {
            isInternalEncrypted = sPolicy.isInternalStorageEncrypted()
                || sPolicy.isExternalStorageEncrypted();
          }
        } catch (Exception ex) {
          FileLogger.logError2("resetPassword exception ex" + ex);
        }
      }
      if (!isInternalEncrypted && Build.VERSION.SDK_INT >= 11) {
        int status = devicePolicyManager.getStorageEncryptionStatus();
        if ((status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING)
            || (status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE)) {
          isInternalEncrypted = true;
        }
      }
      if(isInternalEncrypted) {
        FileLogger.logDebug("resetPassword not attempted for an empty password as the device is encrypted");
        return RESULT_PENDING;
      }
      // Normalises null to "" so the platform reset receives a string.
      newPassword = "";
    }
    int savedMinLength = 1;
    int savedMinQuality = 0;
    // When a passcode is required and a non-empty password is given, the policy limits are left in
    // place, so the new password must already satisfy them.
    if (requirePasscode) {
      if (TextUtils.isEmpty(newPassword)) {
        /*
         * Clear the minimum length and quality so the empty password is
         * accepted, and mark the passcode policy as changed so that it is
         * applied again afterwards.
         */
        devicePolicyManager.setPasswordMinimumLength(adminComponent, 0);
        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
        // Flagging the passcode as changed makes enforcePasswordPolicyImpl push the full policy
        // again instead of returning the stored status early.
        PreferenceStore.setPasscodeChanged(true);
      }
    } else {
      // Save the current settings and restore them after the reset.
      savedMinLength = devicePolicyManager.getPasswordMinimumLength(adminComponent);
      savedMinQuality = devicePolicyManager.getPasswordQuality(adminComponent);
      devicePolicyManager.setPasswordMinimumLength(adminComponent, 0);
      devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
    }
    // Set before the call and cleared on failure, matching lockScreen; it stays true after a
    // successful reset until clearPasswordResetPending is called.
    passwordResetPending = true;
    int mapped_result;
    if (!devicePolicyManager.resetPassword(newPassword, 0)) {
      mapped_result = RESULT_NONE;
      passwordResetPending = false;
      FileLogger.logDebug("resetPassword: mDPM.resetPassword failed");
    } else {
      mapped_result = RESULT_SUCCESS;
    }
    // A non-empty password means this is a lock with a new key, so the same lock-now and
    // timeout-restore sequence as lockScreen is run.
    if (!TextUtils.isEmpty(newPassword)) {
      // actually lock the device, first save screen off time in ms
      long autoLockMs = devicePolicyManager.getMaximumTimeToLock(null);
      FileLogger.logDebug("resetPassword calling lockNow autoLockMs="
          + autoLockMs);
      devicePolicyManager.setMaximumTimeToLock(adminComponent, 1);
      devicePolicyManager.lockNow();
      // Screen should get locked and we will save autoLockMs in reset function
      PreferenceStore.setDeviceLockTimestamp(System.currentTimeMillis());
      PreferenceStore.setAutoLockMs(autoLockMs);
      Context applicationContext = context;
      Intent intent = new Intent(applicationContext, PulseReceiver.class);
      intent.setAction("resetAutoLockMs");
      PendingIntent am = PendingIntent.getBroadcast(applicationContext, 0,
          intent, PendingIntent.FLAG_CANCEL_CURRENT);
      AlarmManager alarmManager = (AlarmManager) context
          .getSystemService(Context.ALARM_SERVICE);
      // add 0 ms operation at the alarm queue so resetAutoLockMs() gets called
      // again soon after the device is unlocked next time.
      alarmManager.set(AlarmManager.RTC_WAKEUP, 0, am);
    }
    // The reapply happens after the reset so the cleared limits do not stay in force. The status
    // is posted straight away because enforcePasswordPolicy only clears the posted flag.
    if(requirePasscode) {
      if (TextUtils.isEmpty(newPassword)) {
        // apply the password policy again and post the status
        enforcePasswordPolicy(context, true);
        postPolicyComplianceStatus(context);
      }
    } else {
      devicePolicyManager.setPasswordMinimumLength(adminComponent, savedMinLength);
      devicePolicyManager.setPasswordQuality(adminComponent, savedMinQuality);
    }
    // An empty password means the device is being unlocked, so the USB debugging that lockScreen
    // disabled is enabled again.
    if (TextUtils.isEmpty(newPassword)) {
      // enable debugging for an enterprise client
      if (DeviceUtils.isSamsungApiAvailable(235)) {
        try {
          EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
          RestrictionPolicy policy = edm.getRestrictionPolicy();
          policy.setUsbDebuggingEnabled(true);
        } catch (SecurityException e) {
          FileLogger.logErrorWithThrowable("Security Exception in resetPassword", e);
        }
      }
    }
    return mapped_result;
  }

  /*
   * Reset the flag that indicates whether a password reset is in progress
   * or was previously attempted.
   */
  public static void clearPasswordResetPending() {
    passwordResetPending = false;
  }

  /**
   * Same as applyStorageEncryptionPolicy with the device-admin check kept.
   */
  public static void enforceStorageEncryption(
      Context context, boolean tryEncryption) {
    applyStorageEncryptionPolicy(context, tryEncryption, false);
  }

  /*
   * Try to enforce the storage encryption policy.  A changed status is stored
   * and marked as not yet posted.
   */
  public static void applyStorageEncryptionPolicy(
      Context context, boolean tryEncryption, boolean skipChecks) {
    // Unlike the password status, every change is stored here, including a change from
    // REQUEST_MADE to NOTIFICATION_SHOWN.
    int newStatus = enforceStorageEncryptionPolicyImpl(context, tryEncryption, skipChecks);
    if(newStatus != PreferenceStore.getStorageEncryptionStatus() ) {
      FileLogger.logDebug("enforceStorageEncryptionPolicy status changed from "
          + PreferenceStore.getStorageEncryptionStatus() + " to " + newStatus);
      PreferenceStore.setStorageEncryptionStatus(newStatus);
      PreferenceStore.setPolicyStatusPosted(false);
    }
  }

/*
 * Private Functions that do the lifting as described above.
 */

  private static int checkPasswordPolicyEnforcementImpl(Context context,
      boolean tryDeviceAdmin, boolean skipChecks) {
    int ppResult;
    if (!PreferenceStore.isApplicationEnabled()) {
      ppResult = APP_NOT_ENABLED;
    } else if (!PreferenceStore.isRequirePasscode()) {
      // 7 is the passcode notification
      NotificationHelper.removePulseNotification(context, 7);
      ppResult = NOT_REQUIRED;
    } else {
      PreferenceStore.getPpEnforcementStatus();
      try {
        if (DeviceUtils.isSupportedSdk()) {
          devicePolicyManager = (DevicePolicyManager) context
              .getSystemService(Context.DEVICE_POLICY_SERVICE);
          adminComponent = PreferenceStore.getAdminComponent();
          if (!(devicePolicyManager.isAdminActive(adminComponent))
              || skipChecks) {
            // With skipChecks the admin is reported as not enabled even if it is active, and no
            // notification is touched.
            ppResult = DEVICE_ADMIN_NOT_ENABLED;
          } else {
            if (devicePolicyManager.isActivePasswordSufficient()) {
              NotificationHelper.removePulseNotification(context, 7);
              ppResult = PASSWORD_PROTECTED;
            } else {
              // The notification is added before the branch, so it is shown whether or not the
              // set-new-password screen is opened.
              NotificationHelper.addPulseNotification(context, 7, 0);
              // Try PP enforcement only when simlock is disabled and requested
              if (!tryDeviceAdmin || PreferenceStore.isSimLock()) {
                //if device_admin is not allowed to try, simply post notification
                ppResult = NOTIFICATION_SHOWN;
              } else {
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
                Intent intent = new Intent(
                    DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                ppResult = REQUEST_MADE;
              }
            }
          }
        } else {
          ppResult = LOW_API_LEVEL;
        }
      } catch (Exception e) {
        ppResult = ERROR_ENCOUNTERED;
        FileLogger.logDebug("checkPasswordPolicyEnforcementImpl: " + e);
      }
    }
    return ppResult;
  }

  /**
   * Sets the stored expiration to now plus the policy age in days. For example, 90 days adds 90 ×
   * 86,400,000 = 7,776,000,000 ms. With an age of 0 or less nothing is stored.
   */
  public static void setNewPasswordExpiration() {
    long ageInDays = PreferenceStore.getPpCodeAge();
    if (ageInDays > 0) {
      long timeMs = (ageInDays * 24 * 3600 * 1000)
          + System.currentTimeMillis();
      FileLogger.logDebug("setNewPasswordExpiration timeMs=" + timeMs);
      PreferenceStore.setPasswordExpirationTime(timeMs);
      // A prompt time of 0 always passes the 24-hour gate in checkPasswordExpiration.
      PreferenceStore.setPasswordPromptTime(0); // to force immediate password
                                                // expiration check next time
    }
  }

  /**
   * Restores the screen-off timeout after a lock set it to 1 ms. A stored value of -1 or below
   * means nothing is pending. When a passcode is required, the policy's auto-lock minutes replace
   * the stored value. For example, a stored 0 with 1 ms in effect becomes 300000. A value is
   * applied only while the admin is active, and only then is the stored value set to -1, so an
   * inactive admin leaves it for a later call.
   */
  public static void resetAutoLockMs(Context context) {
    long autoLockMs = PreferenceStore.getAutoLockMs();
    if (autoLockMs >= 0) {
      // The static manager can be null after the process restarts and this runs from the alarm
      // broadcast, so it is fetched here when the SDK is supported.
      if (devicePolicyManager == null) {
        if (DeviceUtils.isSupportedSdk()) {
          devicePolicyManager = (DevicePolicyManager) context
              .getSystemService(Context.DEVICE_POLICY_SERVICE);
          adminComponent = PreferenceStore.getAdminComponent();
        }
        if (devicePolicyManager == null) {
          FileLogger.logDebug("resetAutoLockMs mDPM=null for autoLockMs="
              + autoLockMs);
          return;
        }
      }
      // Read with a null admin, this is the limit combined across all admins.
      long autoLockMsInEffect = devicePolicyManager
          .getMaximumTimeToLock(null);
      if (PreferenceStore.isRequirePasscode()) {
        autoLockMs = PreferenceStore.getPpAutoLock() * 60 * 1000;
        FileLogger.logDebug("resetAutoLockMs policy autoLockMs=" + autoLockMs
            + " autoLockMsInEffect=" + autoLockMsInEffect);
      } else {
        FileLogger.logDebug("resetAutoLockMs stored autoLockMs=" + autoLockMs
            + " autoLockMsInEffect=" + autoLockMsInEffect);
      }
      // don't allow a very small value for locking up
      if (autoLockMs == 0 && autoLockMsInEffect < 60 * 1000
          || (autoLockMs > 0 && autoLockMs < 60 * 1000)) {
        autoLockMs = 5 * 60 * 1000;
        FileLogger.logDebug("resetAutoLockMs reset autoLockMs=300000");
      }
      if (!devicePolicyManager.isAdminActive(adminComponent)) {
        FileLogger.logDebug("resetAutoLockMs DM not active");
      } else {
        FileLogger.logDebug("resetAutoLockMs autoLockMs=" + autoLockMs);
        devicePolicyManager.setMaximumTimeToLock(adminComponent, autoLockMs);
        PreferenceStore.setAutoLockMs(-1);
      }
    }
  }

  /*
   * Initialize some settings on start up:
   * + Enforce password policy unless simlock is on.
   * + Enforce storage encryption unless the device admin is being tried.
   * + Post the policy compliance status.
   */
  public static void initializeLockManager(Context context,
      boolean tryDeviceAdmin) {
    // Any exception, including from the policy calls, is logged and swallowed, so start-up never
    // fails here.
    try {
      if (DeviceUtils.isSupportedSdk()) {
        devicePolicyManager = (DevicePolicyManager) context
            .getSystemService(Context.DEVICE_POLICY_SERVICE);
        adminComponent = PreferenceStore.getAdminComponent();
        // Enforcement runs only with an active admin and SIM lock off. In that case the password
        // policy is applied with the screen-opening option enabled, encryption is attempted only
        // when tryDeviceAdmin is false, and the combined status is posted once both are stored.
        if (devicePolicyManager.isAdminActive(adminComponent)) {
          if (PreferenceStore.isSimLock()) {
            FileLogger.logDebug("initializeLockManager: isSimLock, password policy not enforced");
          } else {
            FileLogger.logDebug("initializeLockManager: enforcing policy");
            enforcePasswordPolicy(context, true);
            if (!tryDeviceAdmin) {
              applyStorageEncryptionPolicy(context, true, false);
            }
            postPolicyComplianceStatus(context);
          }
        } else {
          FileLogger.logDebug("initializeLockManager: DA not active");
        }
      } else {
        FileLogger.logDebug("initializeLockManager: not MDM capabale");
      }
    } catch (Exception ex) {
      FileLogger.logError2("initializeLockManager exception " + ex);
    }
  }

  /**
   * Returns the stored status unchanged when it is already PASSWORD_PROTECTED and no passcode
   * change is flagged. Otherwise it pushes the stored policy to the DPM when a change is flagged,
   * then re-checks through checkPasswordPolicyEnforcement. An inactive admin gives
   * DEVICE_ADMIN_NOT_ENABLED, an unsupported SDK gives LOW_API_LEVEL, and exceptions give
   * ERROR_ENCOUNTERED.
   */
  private static int enforcePasswordPolicyImpl(Context context, boolean tryDeviceAdmin) {
    int ppStatus;
    if (!PreferenceStore.isApplicationEnabled()) {
      ppStatus = APP_NOT_ENABLED;
    } else {
      ppStatus = PreferenceStore.getPpEnforcementStatus();
      if (PreferenceStore.isPasscodeChanged()
          || ppStatus != PASSWORD_PROTECTED) {
        try {
          int apiLevel = Build.VERSION.SDK_INT;
          if (DeviceUtils.isSupportedSdk()) {
            devicePolicyManager = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
            adminComponent = PreferenceStore.getAdminComponent();
            if (!(devicePolicyManager.isAdminActive(adminComponent))) {
              ppStatus = DEVICE_ADMIN_NOT_ENABLED;
            } else {
              if (PreferenceStore.isPasscodeChanged()) {
                if (PreferenceStore.isRequirePasscode()) {
                  // set policy on DPM
                  int passwordMinLength = 1;
                  int ppCodeLength = PreferenceStore.getPpCodeLength();
                  // A policy length of 0 or less falls back to 1, so some password is always
                  // demanded when a passcode is required.
                  passwordMinLength = ppCodeLength > 0
                      ? ppCodeLength
                      : passwordMinLength;
                  devicePolicyManager.setPasswordMinimumLength(adminComponent,
                      passwordMinLength);
                  int passwordQuality = 0;
                  int passwordMinNonLetter = PreferenceStore
                      .getPpComplexChars();
                  // Quality is chosen in order: any required non-letter characters give COMPLEX on
                  // HONEYCOMB and later (ALPHANUMERIC before it), otherwise the alphanumeric flag
                  // gives ALPHANUMERIC, otherwise SOMETHING accepts any password.
                  if (passwordMinNonLetter > 0) {
                    passwordQuality = apiLevel >= Build.VERSION_CODES.HONEYCOMB
                        ? DevicePolicyManager.PASSWORD_QUALITY_COMPLEX
                        : DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                  } else if (PreferenceStore.isPpAlphaNumeric()) {
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
                  } else {
                    PreferenceStore.isPpSimpleValue();
                    passwordQuality = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;
                  }
                  devicePolicyManager.setPasswordQuality(adminComponent,
                      passwordQuality);
                  // The grace period is set through the enterprise PasswordPolicy only when the
                  // resource flag enables it and the API is present. A failure there is logged
                  // without stopping the rest of the policy.
                  if (context.getResources().getBoolean(
                      R.bool.use_samsung_for_grace_period)) {
                    if (DeviceUtils.isSamsungApiAvailable(237)) {
                      try {
                        EnterpriseDeviceManager edm = new EnterpriseDeviceManager(
                            context);
                        PasswordPolicy pPolicy = edm.getPasswordPolicy();
                        if (pPolicy != null) {
                          pPolicy.setPasswordLockDelay(PreferenceStore.getPpGracePeriod());
                        }
                      } catch (Exception exc) {
                        FileLogger.logError2("enforcePasswordPolicyImpl: setPasswordLockDelay Exception: " + exc);
                      }
                    }
                  }
                  // set auto lock policy on DPM
                  long timeMs = PreferenceStore.getPpAutoLock() * 60 * 1000;
                  FileLogger.logDebug("enforce timeMs=" + timeMs);
                  devicePolicyManager.setMaximumTimeToLock(adminComponent,
                      timeMs);
                  // The failed-attempt count is passed as stored, and the platform wipes the
                  // device after that many failures; 0 turns the limit off.
                  devicePolicyManager.setMaximumFailedPasswordsForWipe(
                      adminComponent, PreferenceStore.getPpFailedTry());
                  if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                    // set additional password strength policies
                    devicePolicyManager.setPasswordMinimumNonLetter(
                        adminComponent, passwordMinNonLetter);
                    devicePolicyManager.setPasswordHistoryLength(
                        adminComponent, PreferenceStore.getPpCodeHistory());
                    // set passcode expiration policy
                    long newTimeMs = PreferenceStore.getPpCodeAge()
                        * 24 * 3600 * 1000;
                    long currTimeMs = devicePolicyManager
                        .getPasswordExpirationTimeout(adminComponent);
                    if (currTimeMs != newTimeMs) {
                      FileLogger.logDebug("currTimeMs=" + currTimeMs
                          + " newTimeMs=" + newTimeMs);
                      devicePolicyManager.setPasswordExpirationTimeout(
                          adminComponent, newTimeMs);
                    }
                  }
                } else {
                  // clear the policies pushed earlier
                  devicePolicyManager.setPasswordQuality(adminComponent,
                      DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
                  // Minimum length is set back to 1, and the wipe limit, history and expiration
                  // are set to 0, which removes them.
                  devicePolicyManager
                      .setPasswordMinimumLength(adminComponent, 1);
                  devicePolicyManager.setMaximumFailedPasswordsForWipe(
                      adminComponent, 0);
                  if (apiLevel >= Build.VERSION_CODES.HONEYCOMB) {
                    devicePolicyManager.setPasswordHistoryLength(
                        adminComponent, 0);
                    devicePolicyManager.setPasswordExpirationTimeout(
                        adminComponent, 0L);
                  }
                }
              }
              // The re-check decides the final status and may open the set-new-password screen
              // when tryDeviceAdmin is true.
              ppStatus = checkPasswordPolicyEnforcement(context, tryDeviceAdmin, false);
            }
          } else {
            ppStatus = LOW_API_LEVEL;
          }
        } catch (Exception e) {
          ppStatus = ERROR_ENCOUNTERED;
          FileLogger.logDebug("enforcePasswordPolicyImpl: " + e);
        }
      }
    }
    return ppStatus;
  }

  /*
   * Try to enable storage encryption according to encryption policy we have
   * received. PASSWORD_NOT_SUFFICIENT is returned when the current password
   * does not allow encryption.
   */
  private static int enforceStorageEncryptionPolicyImpl(Context context,
      boolean tryEncryption, boolean skipChecks) {
    int status;
    if (!PreferenceStore.isApplicationEnabled()) {
      status = APP_NOT_ENABLED;
    } else {
      status = PreferenceStore.getStorageEncryptionStatus();
      try {
        if (DeviceUtils.isSupportedSdk()) {
          devicePolicyManager = (DevicePolicyManager) context
              .getSystemService(Context.DEVICE_POLICY_SERVICE);
          adminComponent = PreferenceStore.getAdminComponent();
          if (!(devicePolicyManager.isAdminActive(adminComponent))
              || skipChecks) {
            status = DEVICE_ADMIN_NOT_ENABLED;
          } else {
            // When encryption is not required, the method falls through to NOT_REQUIRED and
            // removes the notification.
            if (PreferenceStore.isRequireEncryption() == true) {
              if (DeviceUtils.isSamsungApiAvailable(236)) {
                try {
                  EnterpriseDeviceManager EDm = new EnterpriseDeviceManager(context);
                  SecurityPolicy sPolicy = EDm.getSecurityPolicy();
                  if (sPolicy != null) {
                    boolean hasExternalStorageCard = false;
                    boolean isExternalCardInserted = false;
                    // A card counts as inserted only if this mount directory exists and lists at
                    // least one entry, so an empty mount point is treated as no card.
                    File extStorage = new File("/mnt/extSdCard");
                    if ((extStorage.exists() == true)
                        && (extStorage.isDirectory() == true)) {
                      hasExternalStorageCard = true;
                      File[] fileList = extStorage.listFiles();
                      if (fileList != null && fileList.length > 0) {
                        isExternalCardInserted = true;
                      }
                    }
                    boolean externalAvailable = false;
                    if (hasExternalStorageCard) {
                      externalAvailable = isExternalCardInserted;
                    } else {
                      // Without that directory, the primary external storage counts as available
                      // when it is mounted read-write.
                      String currentState = Environment
                          .getExternalStorageState();
                      externalAvailable = Environment.MEDIA_MOUNTED
                          .equals(currentState)
                          && !Environment.MEDIA_MOUNTED_READ_ONLY
                              .equals(currentState);
                    }
                    boolean internalEncrypted = sPolicy
                        .isInternalStorageEncrypted();
                    // External storage that is not available is never counted as encrypted, so an
                    // absent card cannot block the fully-encrypted result.
                    boolean externalEncrypted = externalAvailable
                        && sPolicy.isExternalStorageEncrypted();
                    // 8 is the storage encryption notification
                    if (internalEncrypted && externalEncrypted) {
                      NotificationHelper.removePulseNotification(context, 8);
                      return INTERNAL_EXTERNAL_STORAGE_ENCRYPTED;
                    }
                    // With no external storage present, internal encryption alone meets the
                    // policy.
                    if (internalEncrypted && !externalAvailable) {
                      NotificationHelper.removePulseNotification(context, 8);
                      return INTERNAL_STORAGE_ENCRYPTED;
                    }
                    // Encryption needs a password policy and a password: quality 0, minimum length
                    // 0 or an insufficient active password returns early, leaving the notification
                    // unchanged.
                    if ((devicePolicyManager
                        .getPasswordQuality(adminComponent) == 0)
                        || (devicePolicyManager
                            .getPasswordMinimumLength(adminComponent) == 0)
                        || !devicePolicyManager.isActivePasswordSufficient()) {
                      return PASSWORD_NOT_SUFFICIENT;
                    }
                    if (!internalEncrypted) {
                      // The requirement is recorded first; encryption itself is started only when
                      // tryEncryption is true.
                      if (!sPolicy
                          .getRequireDeviceEncryption(adminComponent)) {
                        sPolicy.setRequireDeviceEncryption(adminComponent, true);
                      }
                      if (tryEncryption) {
                        sPolicy.setInternalStorageEncryption(true);
                      }
                    }
                    if (externalAvailable && !externalEncrypted) {
                      // External encryption has its own try, so a failure there still lets the
                      // notification and status below be set.
                      try {
                        if (!sPolicy
                            .getRequireStorageCardEncryption(adminComponent)) {
                          sPolicy.setRequireStorageCardEncryption(
                              adminComponent, true);
                        }
                        if (tryEncryption) {
                          sPolicy.setExternalStorageEncryption(true);
                        }
                      } catch (Exception exc) {
                        FileLogger
                            .logErrorWithThrowable("Security Exception in Samsung: ",
                                exc);
                      }
                    }
                    NotificationHelper.addPulseNotification(context, 8, 1);
                    // Internal encryption done with external still pending reports
                    // INTERNAL_STORAGE_ENCRYPTED; external alone reports
                    // EXTERNAL_STORAGE_ENCRYPTED; otherwise NOTIFICATION_SHOWN, even when
                    // encryption was just started.
                    if (internalEncrypted) {
                      status = INTERNAL_STORAGE_ENCRYPTED;
                    } else if (externalEncrypted) {
                      status = EXTERNAL_STORAGE_ENCRYPTED;
                    } else {
                      status = NOTIFICATION_SHOWN;
                    }
                    FileLogger.logDebug("enforceStorageEncryptionPolicyImpl Samsung"
                        + " status=" + status
                        + " internalEncrypted=" + internalEncrypted
                        + " externalEncrypted=" + externalEncrypted
                        + " deviceHasExtSdCard=" + hasExternalStorageCard
                        + " extSdCardInserted=" + isExternalCardInserted
                        + " externalWritable=" + externalAvailable);
                    return status;
                  }
                  FileLogger.logError2("enforceStorageEncryptionPolicyImpl sPolicy=null");
                } catch (SecurityException e) {
                  FileLogger.logErrorWithThrowable("Security Exception in Samsung: ", e);
                } catch (NoSuchMethodError e) {
                  FileLogger.logErrorWithThrowable("NoSuchMethodError in Samsung: ", e);
                }
              } else {
                FileLogger.logDebug("isSamsungCapable false for SECURITY_POLICY."
                    + " apiLevel=" + Build.VERSION.SDK_INT);
              }
              // The platform path covers internal storage only. Unsupported, activating and active
              // states are checked before the password, so an active encryption reports success
              // whatever the password state.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                int encryptionStatus = devicePolicyManager
                    .getStorageEncryptionStatus();
                if (encryptionStatus ==
                    DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED) {
                  status = NOT_SUPPORTED_BY_OS;
                } else if (encryptionStatus ==
                    DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING) {
                  NotificationHelper.removePulseNotification(context, 8);
                  status = IN_PROGRESS;
                } else if (encryptionStatus ==
                    DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE) {
                  NotificationHelper.removePulseNotification(context, 8);
                  status = INTERNAL_STORAGE_ENCRYPTED;
                } else if ((devicePolicyManager
                    .getPasswordQuality(adminComponent) == 0)
                    || (devicePolicyManager
                        .getPasswordMinimumLength(adminComponent) == 0)
                    || !devicePolicyManager.isActivePasswordSufficient()) {
                  status = PASSWORD_NOT_SUFFICIENT;
                } else {
                  // The admin's encryption requirement is set only if not already set, before the
                  // user is prompted or notified.
                  if (!devicePolicyManager.getStorageEncryption(adminComponent)) {
                    devicePolicyManager.setStorageEncryption(adminComponent, true);
                  }
                  NotificationHelper.addPulseNotification(context, 8, 0);
                  if (tryEncryption) {
                    //Launch an activity for user prompt
                    Intent intent = new Intent(
                        DevicePolicyManager.ACTION_START_ENCRYPTION);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    status = REQUEST_MADE;
                  } else {
                    status = NOTIFICATION_SHOWN;
                  }
                }
              } else {
                status = LOW_API_LEVEL;
              }
            } else {
              NotificationHelper.removePulseNotification(context, 8);
              status = NOT_REQUIRED;
            }
          }
        } else {
          status = LOW_API_LEVEL;
        }
      } catch (Exception e) {
        status = ERROR_ENCOUNTERED;
        FileLogger.logDebug("enforceStorageEncryptionPolicyImpl: " + e);
      }
    }
    return status;
  }

  /**
   * Opens the set-new-password screen when the password has expired, at most once per 24 hours. It
   * does nothing if passwords never expire, the app is disabled, no passcode is required or the
   * SDK is unsupported. The prompt time it stores is what enforces the 24-hour gap.
   */
  public static void checkPasswordExpiration(Context context) {
    /*
     * No-op if password is not expirable, pp is disabled, pp not required
     * or the SDK is not supported
     */
    if ((PreferenceStore.getPpCodeAge() <= 0)
        || !(PreferenceStore.isApplicationEnabled())
        || !(PreferenceStore.isRequirePasscode())
        || !(DeviceUtils.isSupportedSdk())) {
      return;
    }
    // When the manager has to be fetched here, an inactive admin ends the check.
    if(devicePolicyManager == null) {
      devicePolicyManager = (DevicePolicyManager) context.getSystemService(
          Context.DEVICE_POLICY_SERVICE);
      adminComponent = PreferenceStore.getAdminComponent();
      if(!devicePolicyManager.isAdminActive(adminComponent)){
        return;
      }
    }
    /*
     * No-op if the user was prompted less than 24 hours ago.
     */
    long currTimeMs = System.currentTimeMillis();
    // The gap is 24 × 3600 × 1000 = 86,400,000 ms since the last prompt.
    if (currTimeMs < (PreferenceStore.getPasswordPromptTime() + 24*3600*1000)) {
      return;
    }
    /*
     * Test for password expiration.
     */
    boolean expired = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      long timeMs = devicePolicyManager
          .getPasswordExpiration(adminComponent);
      // On HONEYCOMB and later, an expiration time of 0 or less from the platform is treated as
      // expired.
      if (timeMs <= 0) {
        FileLogger.logDebug("checkPasswordExpiration expiration=" + timeMs);
        expired = true;
      }
    }
    /*
     * Otherwise check the stored expiration time, allowing 5 minutes past it.
     */
    if (!expired) {
      long expireTimeMs = PreferenceStore.getPasswordExpirationTime();
      // The stored time allows 300,000 ms (5 minutes) past expiry. For example, an expiry at T is
      // not yet reached at T + 4 minutes but is at T + 6 minutes.
      if (expireTimeMs > 0 && currTimeMs > expireTimeMs + 300000) {
        FileLogger.logDebug("checkPasswordExpiration expireTime="
            + expireTimeMs + " currTime=" + currTimeMs);
        expired = true;
      }
    }
    if (expired) {
      Intent intent = new Intent(
          DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      // Recording the prompt time holds back the next prompt for 24 hours.
      PreferenceStore.setPasswordPromptTime(currTimeMs);
    }
  }

  /**
   * Reports whether the current device password meets the policy in force across all admins. When
   * no admin sets a length or quality, it sets length 1 and quality SOMETHING on this admin,
   * checks, and then sets both back to 0 and UNSPECIFIED. In that case the answer is whether any
   * password exists. Any exception gives false. It relies on devicePolicyManager and
   * adminComponent having been set already.
   */
  private static boolean isExistingPasswordSufficient() {
    boolean success = false;
    try {
      int minLength = devicePolicyManager.getPasswordMinimumLength(null);
      int quality = devicePolicyManager.getPasswordQuality(null);
      if (minLength > 0 || quality > 0) {
        success = devicePolicyManager.isActivePasswordSufficient();
      } else {
        /*
         * if both minLength and quality are unspecified, we need to calculate
         * the sufficiency of the existing device password by checking with
         * reset settings of minLength and quality.
         */
        devicePolicyManager.setPasswordMinimumLength(adminComponent, 1);
        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
        // give 10 millisecond for the settings to refresh
        Thread.sleep(10);
        minLength = devicePolicyManager.getPasswordMinimumLength(null);
        quality = devicePolicyManager.getPasswordQuality(null);
        success = devicePolicyManager.isActivePasswordSufficient();
        devicePolicyManager.setPasswordMinimumLength(adminComponent, 0);
        devicePolicyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
      }
      FileLogger.logDebug("currPass=" + success + " " + minLength + " "
          + quality);
    } catch (Exception ex) {
      FileLogger.logError2("isExistingPasswordSufficient: ex=" + ex);
      success = false;
    }
    return success;
  }

  /**
   * Builds a random password meeting the policy read from all admins. Missing quality minimums are
   * raised to 1: letters, digits and symbols for COMPLEX; letters and digits for ALPHANUMERIC;
   * letters for ALPHABETIC; digits for NUMERIC. If anything throws, the current time in
   * milliseconds is returned as the password.
   */
  private static String generateRandomPassword(Context context) {
    try {
      // set complex default lock key
      int apiLevel = Build.VERSION.SDK_INT;
      devicePolicyManager = (DevicePolicyManager) context
          .getSystemService(Context.DEVICE_POLICY_SERVICE);
      int passwordMinLength = devicePolicyManager
          .getPasswordMinimumLength(null);
      int passwordQuality = devicePolicyManager.getPasswordQuality(null);
      int passwordMinLetters = 0;
      int passwordMinLowerCase = 0;
      int passwordMinUpperCase = 0;
      int passwordMinNonLetters = 0;
      int passwordMinNumeric = 0;
      int passwordMinSymbols = 0;
      // The per-class minimums are only read on API 11 and later; before that they stay 0 and only
      // length and quality apply.
      if (apiLevel >= 11) {
        passwordMinLetters = devicePolicyManager.getPasswordMinimumLetters(null);
        passwordMinLowerCase = devicePolicyManager.getPasswordMinimumLowerCase(null);
        passwordMinUpperCase = devicePolicyManager.getPasswordMinimumUpperCase(null);
        passwordMinNonLetters = devicePolicyManager.getPasswordMinimumNonLetter(null);
        passwordMinNumeric = devicePolicyManager.getPasswordMinimumNumeric(null);
        passwordMinSymbols = devicePolicyManager.getPasswordMinimumSymbols(null);
      }

      if (passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_COMPLEX) {
        passwordMinLetters = passwordMinLetters != 0?passwordMinLetters:1;
        passwordMinNumeric = passwordMinNumeric != 0?passwordMinNumeric:1;
        passwordMinSymbols = passwordMinSymbols != 0?passwordMinSymbols:1;
      } else if (passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC) {
        passwordMinLetters = passwordMinLetters != 0?passwordMinLetters:1;
        passwordMinNumeric = passwordMinNumeric != 0?passwordMinNumeric:1;
      } else if (passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC) {
        passwordMinLetters = passwordMinLetters != 0?passwordMinLetters:1;
      } else if (passwordQuality == DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
        passwordMinNumeric = passwordMinNumeric != 0?passwordMinNumeric:1;
      }
      // The symbol set has 14 characters, which matches the bound passed to nextInt below.
      final String ALPHABET_SYMBOLS = ".,=@#$%&*!:+-?";
      StringBuffer password = new StringBuffer(64);
      int randomtype = 0;
      // Only lengths from 7 to 32 are kept; anything else becomes 6. For example, 4 and 40 both
      // become 6, while 12 stays 12.
      passwordMinLength = passwordMinLength > 6 && passwordMinLength <= 32 ? passwordMinLength : 6;
      SecureRandom rand = new SecureRandom();
      do {
        // Each pass picks one of four classes (upper case, lower case, digit, symbol). A character
        // is added only if length is still owed or that class still has an unmet minimum;
        // otherwise the pass adds nothing and picks again.
        randomtype = rand.nextInt(4);
        if (randomtype == 0
            && (passwordMinLength > 0 || passwordMinLetters > 0 ||
                passwordMinUpperCase > 0)) { //generate caps
          password.append((char) ('A' + rand.nextInt(26)));
          // Counters may go below zero once met; the exit test only asks for zero or less.
          passwordMinLetters--;
          passwordMinUpperCase--;
        } else if (randomtype == 1
            && (passwordMinLength > 0 || passwordMinLetters > 0 ||
                passwordMinLowerCase > 0)) { //generate lower case
          password.append((char) ('a' + rand.nextInt(26)));
          passwordMinLetters--;
          passwordMinLowerCase--;
        } else if (randomtype == 2
            && (passwordMinLength > 0 || passwordMinNumeric > 0 ||
                passwordMinNonLetters > 0)) { //generate digit
          password.append((char) ('0' + rand.nextInt(10)));
          passwordMinNumeric--;
          passwordMinNonLetters--;
        } else if (randomtype == 3
            && (passwordMinLength > 0 || passwordMinSymbols > 0 ||
                passwordMinNonLetters > 0)) { //generate symbol
          password.append(ALPHABET_SYMBOLS.charAt(rand.nextInt(14)));
          passwordMinSymbols--;
          passwordMinNonLetters--;
        } else { //skip the rest of loop if all statements are failed
          continue;
        }
        // The loop ends once the length and every per-class minimum are met. For example, NUMERIC
        // with no other limits needs 6 characters including at least one digit, so the result is 6
        // or more characters.
        passwordMinLength--;
        if(passwordMinLength <= 0 && passwordMinLetters <= 0 &&
           passwordMinLowerCase <= 0 && passwordMinUpperCase <= 0 &&
           passwordMinNonLetters <= 0 &&
           passwordMinNumeric <= 0 && passwordMinSymbols <= 0){
          break;
        }
      } while (true);
      return password.toString();
    } catch (Exception e) {
      FileLogger.logDebug("generateRandomPassword exception: " + e);
      return String.valueOf(System.currentTimeMillis());
    }
  }

  /**
   * Returns a result code rather than a boolean: RESULT_SUCCESS when the admin is active,
   * otherwise RESULT_FAILED, which includes an unsupported SDK. It also refreshes
   * devicePolicyManager and adminComponent, which lockScreen and resetPassword then use.
   */
  private static int isDeviceAdminActive(Context context) {
    boolean active = false;
    if (DeviceUtils.isSupportedSdk()) {
      devicePolicyManager = (DevicePolicyManager) context
          .getSystemService(Context.DEVICE_POLICY_SERVICE);
      adminComponent = PreferenceStore.getAdminComponent();
      active = devicePolicyManager.isAdminActive(adminComponent);
    }
    return active ? RESULT_SUCCESS : RESULT_FAILED;
  }
}
