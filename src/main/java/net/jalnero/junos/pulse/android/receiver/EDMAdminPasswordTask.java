package net.jalnero.junos.pulse.android.receiver;

import android.content.Context;

import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * Work done after the device password has changed.
 */
final class EDMAdminPasswordTask implements Runnable {
  
  // Owning admin receiver
  final EDMAppAdmin admin;
  
  // Cached application context
  final Context context;
  
  /**
   * @param admin Owning admin receiver.
   * @param context Cached application context.
   */
  EDMAdminPasswordTask(EDMAppAdmin admin, Context context) {
    this.admin = admin;
    this.context = context;
  }

  @Override
  public final void run() {
    try {
      AppLog.logDebug("onPasswordChanged");
      // Preferences are initialized before any of them are read below.
      PreferenceStore.initialize(context);

      DeviceLockManager.setNewPasswordExpiration();

      // When a reset is pending, only its flag is cleared and the DM lock flag is left as it is.
      if (DeviceLockManager.isPasswordResetPending()) {
          // The password has been changed, so the pending flag can be cleared.
          DeviceLockManager.clearPasswordResetPending();
      } else if (PreferenceStore.isDmLock()) {
          PreferenceStore.setDmLock(false);
      }

      // Policies are not re-checked while SIM-locked
      if (!PreferenceStore.isSimLock()) {
          DeviceLockManager.checkPasswordPolicy(context);
          DeviceLockManager.enforceStorageEncryption(context, true);

          // Send Compliance Status of the device to server.
          DeviceLockManager.postPolicyComplianceStatus(context);
      }
    } catch (Exception e) {
      // An exception here skips the remaining steps, including the compliance post.
      AppLog.logErrorWithThrowable( "DMADmin" , e );
    }
  }
}
