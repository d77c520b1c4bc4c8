package net.jalnero.junos.pulse.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.AppLog;

/*
 * autoReg token Retry Thread
 */

 final class AutoRegRetryThread extends Thread {

/* Owning receiver */
final AutoRegRetryReceiver owner;

/* Application Context */
final Context context;

/* Intent */
final Intent intent;
	
/**
 * constructor of this class
 */
AutoRegRetryThread( AutoRegRetryReceiver owner,Context context,Intent intent ) {
		
	//store the owner, context and intent
	this.owner = owner;
	
	this.context = context;
	
	this.intent = intent;
}
	
/**
 * run
 */
@Override
public final void run() {
		
	//this will be a background thread,so prepare a message queue for it 
	Looper.prepare();
		
	// A failure to start the service is only logged, after which the thread ends.
	try { 
		
		//create intent for service
		Intent serveIntent = new Intent( context,RemoteService.class );
		serveIntent.setFlags( 29 );
		serveIntent.putExtra( "action",6 );
		// Forwards the schedule time from the triggering broadcast, or 0 when that extra is
		// missing.
		serveIntent.putExtra("scheduleTime", 
				intent.getLongExtra("scheduleTime", 0));
		context.startService( serveIntent );
						
	} catch(Exception e) {
		
		AppLog.logErrorWithThrowable(e.toString() , e ); 
	}
}
}
