package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/*
 * battery warning receiver
 */

public class BatteryWarningReceiver extends BroadcastReceiver {

/* Log  Tag for Application */
private static final String logTag = "SecurityShield";

/**
 * handle intent
 */
@Override
public void onReceive( Context context, Intent intent ) {
	
	// Only a battery-low broadcast while the application is enabled reaches RemoteService; any
	// exception is logged and dropped.
	try {
			
		//get action
		String action = intent.getAction();
		
		//create intent for remote service
		Intent serviceIntent = new Intent( context,RemoteService.class );
		
		//if action is battery low then notify the remote service
		if( (action != null) && action.equals( Intent.ACTION_BATTERY_LOW ) &&
				PreferenceStore.isApplicationEnabled() ) {
				
			//start remote service
			serviceIntent.setFlags( 29 );
			serviceIntent.putExtra( "action",42 );
			context.startService( serviceIntent );
		}
		
	} catch(Exception e) {
	
		AppLog.logErrorWithThrowable("error in BatteryWarning Receiver", e );
	}
}
}
