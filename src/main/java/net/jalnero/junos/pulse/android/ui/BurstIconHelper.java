/*
 * Sets the VPN logo to the limited burst image when the current config is limited, and to the
 * normal active burst image otherwise.
 */
package net.jalnero.junos.pulse.android.ui;

import android.widget.ImageView;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public final class BurstIconHelper
{
	public static void setBurstIcon(VpnAppState state, ImageView logoView)
	{
		// state.getConfig() must not be null here.
		if(state.getConfig().isLimited())
		{
			logoView.setImageResource(R.drawable.limited_active_burst);
		}
		else
		{
		   logoView.setImageResource(R.drawable.active_burst);
		}
	}
}
