/*
 * Connection listener for a RemoteServiceActivity. On connect it copies the service object from
 * the activity's serviceClient into controller and then notifies the activity; on disconnect it
 * clears controller and calls the activity's static release method.
 */
package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse.android.service.ConnectionListener;

final class RemoteServiceCallback implements ConnectionListener 
{
	final RemoteServiceActivity activity;
	
	private RemoteServiceCallback(RemoteServiceActivity activity) 
	{
		this.activity = activity;
	}
	
	/**
	 * The byte argument is ignored; it only lets package code reach the private constructor.
	 */
	RemoteServiceCallback(RemoteServiceActivity activity, byte unused) 
	{
		this(activity);
	}
	
    /* (non-Javadoc)
	 * @see net.jalnero.junos.pulse.android.service.ConnectionListener#onConnected()
	 */
    @Override
	public final void onConnected()
    {
        // controller is assigned before onServiceConnected runs, so that callback can already use
        // it.
        activity.controller = activity.serviceClient.getService();
        activity.onServiceConnected();
    }

    /* (non-Javadoc)
	 * @see net.jalnero.junos.pulse.android.service.ConnectionListener#onDisconnected()
	 */
    @Override
	public final void onDisconnected()
    {
        activity.controller = null;
        RemoteServiceActivity.releaseStaticResources();
    }
    
}
