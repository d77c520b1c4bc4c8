package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/*
 * Power broadcast receiver
 */

public class PowerReceiver extends BroadcastReceiver {



/* Log  Tag for Application */
private static final String logTag = "SecurityShield";

/**
 * handle intent
 */
@Override
public void onReceive( Context context, Intent intent ) {

	// Any exception is logged so that it never leaves onReceive.
	try {

		
		
		if( intent == null ) {
		
			return;
		}
		
		//get action
		String action = intent.getAction();
		
		//create intent for remote service
		Intent serviceIntent = new Intent( context,RemoteService.class );
		
		//check the action
		if( (action != null) ) {
				
			AppLog.logDebug("Power Receiver called. " + action);
			
			/*
			 * if virus guard is enabled, ask the remote service to check for an
			 * overdue scan, else just ignore the broadcast
			 */
			if(PreferenceStore.isVirusguardEnabled()) {
				
				AppLog.logDebug("Battery connected to charger. Check the scan overdue");
				serviceIntent.setFlags( 29 );
				serviceIntent.putExtra( "action", 53 );
				// Any non-null action sends the request; charging is true only for
				// ACTION_POWER_CONNECTED, so a disconnect sends false.
				serviceIntent.putExtra( "charging", Intent.ACTION_POWER_CONNECTED.equals(action) );
				serviceIntent.putExtra( "scanCheck", true );
				context.startService( serviceIntent );
				
			}
		}
		
	} catch(Exception e) {
	
		AppLog.logErrorWithThrowable("error in Power Receiver", e );
	}
}
}
