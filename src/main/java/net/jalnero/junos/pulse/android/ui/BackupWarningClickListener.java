/*
 * Handles OK on the backup warning dialog. If the "don't show again" checkbox is ticked, the
 * warning is turned off for good, so later button clicks go straight to the network check. Then it
 * either starts BackupProgress or opens the no-network popup, the same choice
 * BackupButtonClickListener makes when no warning is shown.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class BackupWarningClickListener implements DialogInterface.OnClickListener
{
	/**
	 * The parent listener is kept only to reach its activity for intents and resources.
	 */
	final BackupButtonClickListener parentListener;
	final CheckBox checkBox;

	BackupWarningClickListener(final BackupButtonClickListener parentListener, final CheckBox checkBox)
	{
		this.parentListener = parentListener;
		this.checkBox = checkBox;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		// Runs before the backup starts, so the preference is saved even if there is no network.
		if (checkBox.isChecked())
         PreferenceStore.dismissBackupWarning();
		
      // The connection is checked when OK is pressed, not when the dialog opened.
      if (DeviceUtils.isNetworkConnected(parentListener.activity))
      {
         Intent i = new Intent(parentListener.activity, BackupProgress.class);
         parentListener.activity.startActivity(i);
      }
      else
      {
         Intent k = new Intent(parentListener.activity, GenericPopupActivity.class);
         k.putExtra("title", parentListener.activity.getResources().getString(R.string.no_network_connection_title));
         k.putExtra("message", parentListener.activity.getResources().getString(R.string.no_network_connection_message));
         parentListener.activity.startActivity(k);
      }
	}
}
