/*
 * Handles EULA acceptance: it records the acceptance in PreferenceStore, keeps the accepted EULA
 * hash, forwards the activity's extras to LaunchActivity, starts it and closes the EULA screen.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

final class EulaAcceptListener implements View.OnClickListener {
	final EulaActivity activity;


	EulaAcceptListener(EulaActivity activity) {
		this.activity = activity;
	}

	
	public final void onClick(View view) {
		FileLogger.logDebug("User acceptes EULA");
		PreferenceStore.setEulaAccepted(true);
		Intent intent = new Intent(activity, LaunchActivity.class);
		
		if(activity.extras != null){
			String acceptedMD5 = activity.extras.getString("eulaMD5");
			//Store the eula MD5 to remember that user has accepted the EULA
			if(!TextUtils.isEmpty(acceptedMD5)){
				FileLogger.logDebug("Storing EULA MD5"+acceptedMD5);
				PreferenceStore.putStringPref("acceptedEulaMD5", acceptedMD5);
			}else{
				FileLogger.logDebug("intentBundle EULA MD5 is empty");
			}
			//Set the extras from the bundle
			intent.putExtras(activity.extras);
		}else{
			FileLogger.logDebug("intentBundle is null");
		}
		
		
		activity.startActivity(intent);
		activity.finish();
	}

}
