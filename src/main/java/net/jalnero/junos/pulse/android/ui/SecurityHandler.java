/*
 * Handler for a SecurityActivity that refreshes the activity's antivirus section on every message,
 * whatever the message's what code or payload.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Handler;
import android.os.Message;

final class SecurityHandler extends Handler 
{
	final SecurityActivity activity;
	
	SecurityHandler(SecurityActivity securityActivity) 
	{
		super();
		this.activity = securityActivity;
	}
	
    /* (non-Javadoc)
	 * @see android.os.Handler#handleMessage(android.os.Message)
	 */
    @Override
    public final void handleMessage(Message message)
    {
        activity.updateAntivirusSection();
    }
}
