/*
 * Scan listener stub that forwards progress, error and lost-path events to a SecurityActivity's
 * handler, each with its own message code; found paths are ignored. Posting through the handler
 * lets the activity react on the handler's thread rather than the caller's.
 */
package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse.android.aidl.ScanListenerStub;

final class SecurityCallbackAdapter extends ScanListenerStub 
{
	final SecurityActivity activity;
	
	SecurityCallbackAdapter(SecurityActivity securityActivity) 
	{
		super();
		this.activity = securityActivity;
	}

	@Override
	public final void onProgress(int current, int total)
    {
    	activity.handler.sendMessage(activity.handler.obtainMessage(-559038734));
    }

    @Override
    public final void onFound(String path)
    {
    }

    @Override
    public final void onError(int error, int reason)
    {
    	activity.handler.sendMessage(activity.handler.obtainMessage(-559038733));
    }

    @Override
    public final void onLost(String path)
    {
    	activity.handler.sendMessage(activity.handler.obtainMessage(-559038732));
    }
}
