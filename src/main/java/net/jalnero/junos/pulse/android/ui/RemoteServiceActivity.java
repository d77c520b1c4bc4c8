/*
 * Base activity that holds a binding to the remote service for as long as it exists. onCreate
 * builds a RemoteServiceConnection on the application context, attaches a RemoteServiceCallback
 * and binds, and onDestroy unbinds the same connection. Subclasses get an empty onServiceConnected
 * hook to override and showExceptionToast, which turns a RemoteException into a message reported
 * through ErrorReporter.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.notification.Notifier;
import net.jalnero.junos.pulse.android.aidl.PulseService;
import net.jalnero.junos.pulse.android.service.RemoteServiceConnection;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class RemoteServiceActivity extends Activity  {
	
	private Notifier notifier;
	protected PulseService controller = null;
	RemoteServiceConnection serviceClient = null;
	
	// hook for subclasses
	protected void onServiceConnected()
	{
		
	}
	
	protected static void releaseStaticResources()
	{
		
	}
	
	private VpnAppState getPulseApplication() {
		return (VpnAppState)getApplicationContext();
	}
	

	protected final void showExceptionToast(RemoteException ex, Context c) {
		String msg = ErrorReporter.getErrorMessage(ex, R.string.junos_application_exception_toast, c);
		ErrorReporter.reportError(msg, 
				1, c, (VpnAppState)getApplicationContext());
	}

	
	
	   @Override
	   protected void onCreate(Bundle savedInstanceState) {
	       super.onCreate(savedInstanceState);

	       // The connection is given the application context rather than this activity.
	       serviceClient = new RemoteServiceConnection(getApplicationContext());
	       serviceClient.setListener(new RemoteServiceCallback(this, (byte) 0));
	       serviceClient.bind();
	   }

	   @Override
	   protected void onDestroy(){
	       super.onDestroy();
	       // Pairs with the bind in onCreate, so the binding ends when the activity is destroyed.
	       serviceClient.unbind();
	   }
	
}
