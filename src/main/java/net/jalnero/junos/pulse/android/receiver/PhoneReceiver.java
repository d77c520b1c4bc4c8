package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

import com.torteren.internal.telephony.TelephonyInterface;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

public class PhoneReceiver extends BroadcastReceiver {
	/**
	 * Kept between calls; a failed lookup leaves the previous value, or null.
	 */
	private TelephonyInterface telephony;
	
	/**
	 * Fetches the interface through the hidden getITelephony method by reflection; any failure is
	 * logged and leaves telephony unchanged.
	 */
	private void fetchTelephony (Context context) {
		//return an interface for TelephonyManager
		TelephonyManager telephonyManager = 
			(TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
		
		try {
				
			Method getTelephonyMethod;
			
			//get class
			Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
			
			//get the method for iTelephony class
			getTelephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");
			
			//set the accessibility
			getTelephonyMethod.setAccessible(true);
			
			//now get an interface object, which will be point to ITelephony object
			telephony = (TelephonyInterface)getTelephonyMethod.invoke(telephonyManager);
		
		} catch(Exception e) {
			
			AppLog.logError(e );
		}
		
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Preferences are initialized before the enabled check reads them.
		PreferenceStore.initialize(context);
		
		if(!PreferenceStore.isApplicationEnabled()) {
			
			//application not enabled.. just return
			return;
		}
		
		String action = intent.getAction();
		
		//		outgoing call
		if(action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
			
			//if Voice call disabled then cancel the outgoing call
			if( PreferenceStore.isVoiceDisabled() ) {
					
				//voice call is disabled
				setResultData(null);
			}
		}
		//incoming call
		else if(action.equals("android.intent.action.PHONE_STATE")) {
			
			String phoneState = intent.getStringExtra("state");
			
			//if sim locked then, disable the ringer
			//get the telephony information
			if( PreferenceStore.isSimOrDmLocked() ) {
				
				// Only a ringing call is silenced and ended, and only while the device is SIM or
				// DM locked.
				if(phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					
					TelephonyManager telephonyManager = 
						(TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
					
					try {
							
						Method getTelephonyMethod;
						
						//get class
						Class<?> telephonyClass = Class.forName(telephonyManager.getClass().getName());
						
						//get the method for iTelephony class
						getTelephonyMethod = telephonyClass.getDeclaredMethod("getITelephony");
						
						//set the accessibility
						getTelephonyMethod.setAccessible(true);
						
						//now get an interface object, which will be point to ITelephony object
						telephony = (TelephonyInterface)getTelephonyMethod.invoke(telephonyManager);
					
					} catch(Exception e) {
						
						AppLog.logError(e );
					}
					
					//now silence ringer and hang up
					try
					{
		                // Null when the reflective lookup failed; then the call is left alone. A
		                // RemoteException from either call is ignored.
		                if (telephony != null) {
		                    telephony.silenceRinger();
		                    telephony.endCall();
		                }
					} catch(RemoteException e) {}
				}
			}
			
			//notify call state was changed by conditionally invoking remote service
			if(phoneState.equals(5)) {
				
				Intent serviceIntent = new Intent( context, RemoteService.class );
				serviceIntent.setFlags( 29 );
				serviceIntent.putExtra( "action",42 );
				context.startService( serviceIntent );
			}
		}
	}
}
