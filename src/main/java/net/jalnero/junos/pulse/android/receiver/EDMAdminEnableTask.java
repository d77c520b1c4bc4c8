package net.jalnero.junos.pulse.android.receiver;

import android.content.Context;

import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * Work done after the device admin has been enabled.
 */
final class EDMAdminEnableTask implements Runnable {
  // Owning admin receiver
  final EDMAppAdmin admin;
  
  // Cached application context
  final Context context;

  /**
   * @param admin
   * @param context
   */
  EDMAdminEnableTask(EDMAppAdmin admin, Context context) {
    this.admin = admin;
    this.context = context;
  }
  
  @Override
  public final void run() {
    // Runs on its own thread after EDMAppAdmin.onEnabled has set the compliance value and removed
    // notification 5. An exception skips the remaining steps and is only logged.
    try {
      AppLog.logDebug("onEnabled");
      PreferenceStore.setPasscodeChanged(true);

      DeviceLockManager.enforcePasswordPolicy(context,false);
      DeviceLockManager.enforceStorageEncryption(context, false);

      // After this device admin is enabled post compliance status to server
      DeviceLockManager.postPolicyComplianceStatus(context);
      
      // Sync EAS accounts only where the platform API is available
      if (DeviceUtils.isSamsungApiAvailable(239)) {
        // The constructed instance is not kept; syncAccounts is static and is called with a null
        // manager.
        new net.jalnero.junos.pulse.android.mdm.exchange.EasProfileStore(context);
        net.jalnero.junos.pulse.android.mdm.exchange.EasProfileStore.syncAccounts(
            (net.jalnero.junos.pulse.android.mdm.exchange.ExchangeAccountManager) null);
      }

      PreferenceStore.getDevicePolicy().applyRestrictions(context);
    } catch(Exception e) {
      AppLog.logErrorWithThrowable( "DMADmin" , e );
    }
  }
}
