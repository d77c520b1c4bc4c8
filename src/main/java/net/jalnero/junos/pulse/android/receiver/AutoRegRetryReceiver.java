package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * autoReg token Retry receiver
 */

public class AutoRegRetryReceiver extends BroadcastReceiver {

/* Log  Tag for Application */
private static final String logTag = "AutoRegRetryReceiver";
	
/**
 * handle intent
 */
@Override
public void onReceive( Context context, Intent intent ) {
	// The work runs on a new thread so onReceive returns at once; the receiver, context and intent
	// are handed to it.
	new AutoRegRetryThread( this, context, intent ).start();
}
}
