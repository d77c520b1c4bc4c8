/*
 * Binds to RemoteService and exposes its binder as a PulseService. A caller sets a listener, calls
 * bind, waits for onConnected before using getService, and calls unbind when done. The reference
 * is null until the connection arrives and again after the system reports it lost. The system
 * delivers the connection callbacks on the main thread.
 */
package net.jalnero.junos.pulse.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.jalnero.junos.pulse.android.aidl.JuniperServiceStub;
import net.jalnero.junos.pulse.android.aidl.PulseService;

public final class RemoteServiceConnection implements ServiceConnection {

	private PulseService service = null;
	private Context context;
	private ConnectionListener listener;
	
	public RemoteServiceConnection(Context context) {
		this.context = context;
	}
	
	private void notifyConnected() {
		if(this.listener != null) {
			this.listener.onConnected();
		}
	}

	private void notifyDisconnected() {
		if(this.listener != null) {
			this.listener.onDisconnected();
		}
	}
	
	public final void bind() {
		Intent i = new Intent();
		i.setClass(this.context, RemoteService.class);
		// BIND_AUTO_CREATE creates the service if it is not running; the binder arrives later in
		// onServiceConnected.
		this.context.bindService(i, this, Context.BIND_AUTO_CREATE);
	}
	
	public final void setListener (ConnectionListener listener) {
		this.listener = listener;
	}
	
	public final PulseService getService() {
		return this.service;
	}
	
	public final void unbind() {
		this.context.unbindService(this);
	}
	
	@Override
	public final void onServiceConnected(ComponentName name, IBinder binder) {
		this.service = JuniperServiceStub.asInterface(binder);
		notifyConnected();
	}
	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// Cleared before notifying, so a listener that calls getService sees null.
		this.service = null;
		notifyDisconnected();		
	}
}
