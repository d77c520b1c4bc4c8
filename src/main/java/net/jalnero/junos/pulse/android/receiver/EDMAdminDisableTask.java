package net.jalnero.junos.pulse.android.receiver;

import android.content.Context;

import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * Work done after the device admin has been disabled: re-checks the
 * policies, updates the compliance state and the notifications.
 */
final class EDMAdminDisableTask implements Runnable {
  
  // Owning admin receiver.
  final EDMAppAdmin admin;
  
  // Cached application context.
  final Context context;

  /**
   * @param admin
   * @param context
   */
  EDMAdminDisableTask(EDMAppAdmin admin, Context context) {
    this.admin = admin;
    this.context = context;
  }

  @Override
  public final void run() {
    // Runs on its own thread, started from EDMAppAdmin.onDisabled. Nothing here catches
    // exceptions, so a failing step skips every step after it.
    AppLog.logDebug("EDMAppAdmin onDisabled" );

    DeviceLockManager.checkPasswordPolicyEnforcement(context, false, true);

    DeviceLockManager.applyStorageEncryptionPolicy(context, false, true);

    PreferenceStore.setComplianceValue(1, 2, true);

    // Notifications 7 and 8 are removed and 5 is added; EDMAppAdmin.onEnabled removes 5 again.
    NotificationHelper.removePulseNotification(context, 7);
    NotificationHelper.removePulseNotification(context, 8);
    NotificationHelper.addPulseNotification(context, 5, 0);
  }
}
