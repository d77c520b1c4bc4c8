/*
 * Closes the auto-registration screen when the dialog button this listener is attached to is
 * pressed, whichever button it is.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class AutoRegDismissListener implements DialogInterface.OnClickListener
{
	final AutoRegActivity activity;

	AutoRegDismissListener(final AutoRegActivity activity)
	{
		this.activity = activity;
			
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
}
