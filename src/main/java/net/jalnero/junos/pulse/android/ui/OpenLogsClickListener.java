/*
 * Click listener that opens LogsActivity from the support info screen with an explicit intent. The
 * support activity is not finished, so Back returns to it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.view.View;

final class OpenLogsClickListener implements View.OnClickListener {
	final SupportInfoActivity activity;

	OpenLogsClickListener(SupportInfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent myIntent = new Intent(activity, LogsActivity.class);
		activity.startActivity(myIntent);
	}
}
