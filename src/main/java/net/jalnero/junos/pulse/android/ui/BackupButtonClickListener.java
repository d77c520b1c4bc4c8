/*
 * Handles the backup button with three outcomes. If the backup warning is still enabled, it shows
 * a dialog and hands the next step to BackupWarningClickListener. Otherwise it starts
 * BackupProgress when the network is up. If there is no network, it opens a generic popup with a
 * no-network title and message. The warning dialog's listener repeats the same network check, so
 * both paths lead to the same two screens.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class BackupButtonClickListener implements View.OnClickListener
{
	final BackupAndRestoreActivity activity;

   BackupButtonClickListener(final BackupAndRestoreActivity activity)
   {
   	super();
		this.activity = activity;
	}

   public final void onClick(View v)
   {
      // While the warning preference is on, every click shows the dialog first, until the user
      // ticks the checkbox.
      if(PreferenceStore.isBackupWarning())
      {
         AlertDialog.Builder builder = new AlertDialog.Builder(activity);
         // The checkbox is passed to the OK listener, which reads its state when OK is pressed.
         CheckBox backupCheckbox = new CheckBox(activity);
         backupCheckbox.setText(R.string.dont_show_again_popup);
         builder.setMessage(activity.getString(R.string.backup_warning));
         builder.setPositiveButton(activity.getString(R.string.ok), new BackupWarningClickListener(this, backupCheckbox));
         builder.setView(backupCheckbox);
         AlertDialog dialog = builder.create();
         dialog.show();
      }
      else if(DeviceUtils.isNetworkConnected(activity))
      {
         Intent intent = new Intent(activity, BackupProgress.class);
         activity.startActivity(intent);
      }
      else
      {
         // GenericPopupActivity takes its text from the "title" and "message" extras.
         Intent intent = new Intent(activity, GenericPopupActivity.class);
         intent.putExtra("title", activity.getResources().getString(R.string.no_network_connection_title));
         intent.putExtra("message", activity.getResources().getString(R.string.no_network_connection_message));
         activity.startActivity(intent);
      }
   }
}
