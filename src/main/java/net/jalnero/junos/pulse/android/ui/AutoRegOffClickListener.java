/*
 * Turns off auto-registration from a dialog button: it clears the stored auto-registration URL,
 * stores or resets the endpoint address, and then opens the manual registration screen.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

final class AutoRegOffClickListener implements DialogInterface.OnClickListener
{
	final AutoRegActivity activity;
	final String endpointUrl;

	AutoRegOffClickListener(final AutoRegActivity activity, String endpointUrl)
	{
		this.activity = activity;
		this.endpointUrl = endpointUrl;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		FileLogger.logInfo2("Turning off autoreg");
		// Storing an empty string, not null, marks auto-registration as off.
		PreferenceStore.setAutoRegistrationUrl("");
		
		// A null or empty endpoint stores null, which the log describes as the default endpoint;
		// any other value is stored as given.
		if (!(endpointUrl != null && endpointUrl.length() != 0))
	    {
			FileLogger.logInfo2("resetting endpoint url to its default value");
			PreferenceStore.setIpAddress(null);
	    }
		else
		{		
			FileLogger.logInfo2("setting endpoint url to " + endpointUrl);
			PreferenceStore.setIpAddress(endpointUrl);
		}	
		// Runs only after both preferences are written, so the registration screen sees the new
		// values.
		activity.openRegistrationScreen();
	}
}
