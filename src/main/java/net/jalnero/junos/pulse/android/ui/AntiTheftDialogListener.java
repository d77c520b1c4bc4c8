/*
 * Dialog click listener tied to an AntiTheftActivity; its onClick takes no action for any button,
 * so clicks change nothing in the activity.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class AntiTheftDialogListener implements DialogInterface.OnClickListener
{
	final AntiTheftActivity activity;
	
	AntiTheftDialogListener(AntiTheftActivity owner)
	{
		activity = owner;
	}
	
    /* (non-Javadoc)
	 * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
	 */
    @Override
	public final void onClick(DialogInterface dialogInterface, int which)
    {
        
    }
}
