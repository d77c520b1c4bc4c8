/*
 * Reloads the whitelist screen's detections when the detection-info broadcast arrives.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class DetectionInfoReceiver extends BroadcastReceiver
{
	final WhitelistActivity activity;

	DetectionInfoReceiver(final WhitelistActivity activity)
	{
		super();
		this.activity = activity;
	}

	public final void onReceive(Context context, Intent intent)
	{
		// Other actions delivered to this receiver are ignored; the action must be present, since
		// it is compared without a null check.
		if(intent.getAction().equals("net.jalnero.junos.pulse.android.DETECTIONINFO"))
		{
			activity.loadDetections();
		}
	}
}
