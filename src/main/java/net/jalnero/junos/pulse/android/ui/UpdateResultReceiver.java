/*
 * Receives the two update broadcasts for UpdateActivity and turns them into user feedback.
 * onReceive matches the intent action case-insensitively and routes app-update-check results to
 * handleUpdateCheck and package download results to handleUpdateGet. Any other action is ignored.
 * Each handler reads its status enum from the intent extras under a fixed key.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.service.UpdateCheckStatus;
import net.jalnero.junos.pulse.android.service.UpdateGetStatus;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class UpdateResultReceiver extends BroadcastReceiver {
    final UpdateActivity activity;

    UpdateResultReceiver(UpdateActivity updateActivity) {
        this.activity = updateActivity;
    }

    private void handleUpdateCheck(Intent intent) {
    	// Check results are acted on only after the activity has flagged that an app install flow
    	// started; otherwise the status is not read at all.
    	if(this.activity.appInstallStarted){
    		UpdateCheckStatus status = (UpdateCheckStatus) intent.getExtras().get("updateCheckStatus");
    		if (status == UpdateCheckStatus.UPDATE_CANCELED){
    			Toast.makeText(this.activity, this.activity.getString(R.string.update_check_cancel_msg), Toast.LENGTH_LONG).show();
            }else if(status == UpdateCheckStatus.UPDATE_ERROR){
               	Toast.makeText(this.activity, this.activity.getString(R.string.update_check_error_msg), Toast.LENGTH_LONG).show();
            } else if(PreferenceStore.hasAppUpdateUrl()){
            	this.activity.startAppUpdateCheck();
        	}else if(status == UpdateCheckStatus.UP_TO_DATE) {
        		this.activity.getPulseApplication();
                Toast.makeText(this.activity, this.activity.getString(R.string.update_app_up_to_date), Toast.LENGTH_LONG).show();
        	}
    		// This runs after every status branch, including a status that matched none of them.
    		this.activity.updateAppStatus();
        }
		this.activity.getPulseApplication();
    }

    private void handleUpdateGet(Intent intent) {
       	UpdateGetStatus status =  (UpdateGetStatus)intent.getExtras().get("updateGetStatus");
       	if (status == UpdateGetStatus.GET_ERROR){
       		Toast.makeText(this.activity, this.activity.getString(R.string.update_get_error_msg), Toast.LENGTH_LONG).show();
       	}else if (status == UpdateGetStatus.GET_CANCELED){
       		Toast.makeText(this.activity, this.activity.getString(R.string.update_get_cancel_msg), Toast.LENGTH_LONG).show();
       	}else {	
       		// The package is expected as AppUpdate.apk in the app's private files directory. A
       		// VIEW intent with the package-archive MIME type asks Android to open its package
       		// installer on that file.
       		String url = "file://" + this.activity.getApplicationContext().getFilesDir() + "/AppUpdate.apk";
       		Intent intentApk = new Intent(Intent.ACTION_VIEW);
       		intentApk.setDataAndType(Uri.parse(url), "application/vnd.android.package-archive");
       		this.activity.startActivity(intentApk);
       	}
       	this.activity.getPulseApplication();
    }

	@Override
	public void onReceive(Context context, Intent intent) {
        // A compareToIgnoreCase result of 0 means the action equals this string when case is
        // ignored.
        if (intent.getAction().compareToIgnoreCase("net.jalnero.junos.pulse.android.ui.APP_UPDATE_CHECK") == 0) {
        	handleUpdateCheck(intent);
        } else if(intent.getAction().compareToIgnoreCase("net.jalnero.junos.pulse.android.ui.APP_INSTALL_GET") == 0){
        	handleUpdateGet(intent);
        }
    }
}
