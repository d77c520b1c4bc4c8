package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/*
 * airplane mode change receiver
 */

public class AirplaneModeChangeReceiver extends BroadcastReceiver {

/* Log  Tag for Application */
private static final String logTag = "SecurityShield";

/**
 * handle intent
 */
@Override
public void onReceive( Context context, Intent intent ) {

	try {

		//if intent null then log this
		if( intent == null ) {
		
			AppLog.logDebug("AirplaneModeChangeReceiver- null intent received");
			
			return;
		}
		
		
		
		//get action
		String action = intent.getAction();
		
		//create intent for remote service
		Intent serviceIntent = new Intent( context,RemoteService.class );
		
		//if action is airplane mode, then check if airplane mode on came
		if( (action != null) && action.equals( Intent.ACTION_AIRPLANE_MODE_CHANGED ) && 
				PreferenceStore.isApplicationEnabled() ) {

			//print debug
			AppLog.logDebug("AirplaneModeChangeReceiver called");
			
			// set airplane mode flag
			int isAirplaneMode = Settings.System.getInt( context.getContentResolver(), 
					Settings.System.AIRPLANE_MODE_ON, 0 );
			// Any nonzero setting value counts as airplane mode on.
			boolean isAirplaneModeOn = (isAirplaneMode == 0 )? false : true;
			
			//if not airplane mode, enable the timers
			if( !isAirplaneModeOn ) {
				
				// Only the switch to off is acted on; turning airplane mode on starts nothing
				// here, and neither does a disabled application.
				AppLog.logDebug("AirplaneModeChangeReceiver- Airplane mode is turned off. Enable the timers");
				//start remote service
				serviceIntent.setFlags( 32 );
				// One service start carries all four timer extras, so each timer is requested in
				// the same call.
				serviceIntent.putExtra( "updateTimer", true );
				serviceIntent.putExtra( "gpsTimer", true );
				serviceIntent.putExtra( "scanTimer", true );
				serviceIntent.putExtra( "malwareTimer", true );
				context.startService( serviceIntent );
			}
		}
		
	} catch(Exception e) {
	
		// Any failure, such as reading the setting or starting the service, is logged and not
		// thrown out of onReceive.
		AppLog.logErrorWithThrowable("error in AirplaneModeChangeReceiver", e );
	}
}
}
