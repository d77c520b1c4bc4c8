/*
 * Receives the platform's device-admin callbacks and keeps most of them short: disable, enable and
 * password change each start a new thread running the matching task class, which re-checks the
 * password and encryption policies, updates the compliance value and notifications. Enable first
 * records compliance and removes notification 5 on the callback thread, the same notification the
 * disable task adds back. Password expiry is the only callback handled fully inline.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class EDMAppAdmin extends DeviceAdminReceiver{

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// The app name is passed as the format argument of the warning string shown when the user
		// asks to disable the admin.
		return context.getString(R.string.dm_disable_warning, context.getString(R.string.app_name));
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
	    super.onDisabled(context, intent);
	    
	    // Perform disable operations on a separate thread
	    Thread disableThread = new Thread(new EDMAdminDisableTask(this, context));
	    disableThread.start();
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
      // These steps run before the thread is started, so they are done before the enable task
      // enforces policies and posts compliance status.
      PreferenceStore.setComplianceValue(1, 1, true);
      NotificationHelper.setEulaAccepted(false);

	  NotificationHelper.removePulseNotification(context, 5);
      
	  // Start enable task on separate thread
      Thread enableThread = new Thread(new EDMAdminEnableTask(this, context));
      enableThread.start();
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
	    super.onPasswordChanged(context, intent);
	    
	    // Handle the change on a separate thread
        Thread passwordThread = new Thread(new EDMAdminPasswordTask(this, context));
        passwordThread.start();
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
	    super.onPasswordExpiring(context, intent);
	    AppLog.logDebug( "onPasswordExpiring" );
	    // Runs on the callback thread itself, unlike the other callbacks.
	    DeviceLockManager.checkPasswordExpiration(context);
	}

	@Override
	public IBinder peekService(Context context, Intent intent) {
	    return super.peekService(context, intent);
	}
}
