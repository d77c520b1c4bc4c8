/*
 * Broadcast receiver that handles an update check result for a SecurityActivity. On receipt it
 * refreshes the activity's update status and shows a long toast when the intent's
 * updateCheckStatus extra is UPDATE_ERROR. It then unregisters the activity's appUpdateReceiver
 * and replays a click on the security info layout through the activity's onClick.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.service.UpdateCheckStatus;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class UpdateCheckReceiver extends BroadcastReceiver 
{
	final SecurityActivity activity;
	
	private UpdateCheckReceiver(SecurityActivity securityActivity) 
	{
		super();
		this.activity = securityActivity;
	}

	/**
	 * The byte argument is ignored; it only lets package code reach the private constructor.
	 */
	UpdateCheckReceiver(SecurityActivity securityActivity, byte unused) 
	{
		this(securityActivity);
	}

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public final void onReceive(Context paramContext, Intent intent)
	{
		FileLogger.logDebug("onReceive calling updateAppUpdate");
		// The status refresh runs before the extra is read, so it still happens if reading the
		// extras throws.
		activity.updateAppUpdateStatus();
		UpdateCheckStatus updateStatus = (UpdateCheckStatus)intent.getExtras().get("updateCheckStatus");
		// A missing updateCheckStatus extra yields null, which skips the toast.
		if(updateStatus == UpdateCheckStatus.UPDATE_ERROR)
		{
			Toast.makeText(activity, activity.getString(R.string.update_check_error_msg), Toast.LENGTH_LONG).show();
		}
		activity.unregisterReceiver(activity.appUpdateReceiver);
		activity.onClick(activity.findViewById(R.id.security_info_layout));
	}	
}
