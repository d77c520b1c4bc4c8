/*
 * Dialog button listener for the soft token management screen. It keeps the activity reference,
 * but its click handler does nothing.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class TokenDialogCancelListener implements DialogInterface.OnClickListener {
	final SoftTokenManagementActivity activity;

	TokenDialogCancelListener(SoftTokenManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
