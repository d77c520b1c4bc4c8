/*
 * Soft token dialog button listener with an empty onClick. Pressing its button does nothing beyond
 * the dialog's own behavior.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class TokenDialogDismissListener implements DialogInterface.OnClickListener {
	final SoftTokenManagementActivity activity;

	TokenDialogDismissListener(SoftTokenManagementActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
