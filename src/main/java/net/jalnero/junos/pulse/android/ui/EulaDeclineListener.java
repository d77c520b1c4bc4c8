/*
 * Records that the EULA was declined, broadcasts status 3 through DeviceUtils, and closes the EULA
 * screen without starting anything else.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

final class EulaDeclineListener implements View.OnClickListener {
	final EulaActivity activity;

	EulaDeclineListener(EulaActivity activity) {
		this.activity = activity;
	}
	

	public final void onClick(View view) {
		FileLogger.logDebug("User declines EULA");
		PreferenceStore.setEulaAccepted(false);
		DeviceUtils.broadcastStatus(activity.getApplicationContext(), 3);
		activity.finish();
	}

}
