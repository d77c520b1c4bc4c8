/*
 * Dialog click handler that deletes one soft token through the management activity's token store,
 * keyed by the token's origin. A successful delete needs no further work here. On failure it
 * reports the error and shows the stored dialog again.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pridarix.store.ProfileRecord;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.error.ErrorReporter;

final class DeleteTokenListener implements DialogInterface.OnClickListener {
	final SoftTokenManagementActivity activity;
	final ProfileRecord token;
	final JunosDbAdapter account;
	final AlertDialog dialog;

	DeleteTokenListener(SoftTokenManagementActivity activity, ProfileRecord token,
	        JunosDbAdapter account, AlertDialog dialog) {
		this.activity = activity;
		this.token = token;
		this.account = account;
		this.dialog = dialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (!this.activity.tokenStore.deleteToken(token.getOrigin())) {
			String errorMsg = "Failed to delete soft token " + token.getOrigin() + ".";
            ErrorReporter.reportError(
            		errorMsg, 0,
            		this.activity, (JunosApplication)this.activity
            		.getApplicationContext());
			// this.dialog is the dialog given to the constructor, not the onClick parameter of the
			// same name.
			this.dialog.show();
		}
	}
}
