/*
 * View click listener that calls openTypedLink on the intranet tab activity each time the view is
 * clicked.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class IntranetClickListener implements View.OnClickListener {
	final TabIntranetActivity activity;

	IntranetClickListener(TabIntranetActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.openTypedLink();
	}
}
