/*
 * Runnable that asks a SecurityActivity to refresh its status text each time it runs; it carries
 * no other state.
 */
package net.jalnero.junos.pulse.android.ui;

final class SecurityRunnable implements Runnable 
{
	final SecurityActivity activity;
	
	SecurityRunnable(SecurityActivity securityActivity) 
	{
		super();
		this.activity = securityActivity;
	}
	
    /* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
    @Override
	public final void run()
    {
        activity.refreshStatusText();
    }
}
