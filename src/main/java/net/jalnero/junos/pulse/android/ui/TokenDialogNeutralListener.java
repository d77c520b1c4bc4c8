/*
 * Listener for a soft token management dialog button. It stores the activity but takes no action
 * when clicked.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class TokenDialogNeutralListener implements DialogInterface.OnClickListener {
	final SoftTokenManagementActivity activity;

	TokenDialogNeutralListener(SoftTokenManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
