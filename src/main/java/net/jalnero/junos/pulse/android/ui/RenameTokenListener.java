/*
 * Dialog click handler that renames a soft token to the trimmed text of the nickname field, after
 * checking that text with the token store. On a successful rename, the in-memory token record
 * takes the new name. Every failure path shows the stored dialog again.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import com.pridarix.store.ProfileRecord;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.JunosDbAdapter;
import net.jalnero.junos.pulse.android.error.ErrorReporter;

final class RenameTokenListener implements DialogInterface.OnClickListener {
	final SoftTokenManagementActivity activity;
	final EditText nicknameField;
	final JunosDbAdapter account;
	final AlertDialog dialog;
	final ProfileRecord token;

	RenameTokenListener(SoftTokenManagementActivity activity, EditText nicknameField,
	        JunosDbAdapter account, AlertDialog dialog, ProfileRecord token) {
		this.activity = activity;
		this.nicknameField = nicknameField;
		this.account = account;
		this.dialog = dialog;
		this.token = token;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Trimming means "  Work  " is checked and stored as "Work", and a blank entry becomes an
		// empty string.
		String nickName = nicknameField.getText().toString().trim();
		// An invalid name is reported and the dialog reopened. An empty name that passes this
		// check reaches the last branch, which also reports and reopens.
		if (!this.activity.tokenStore.isNicknameOK(nickName, true)) {
			String errorMsg = "Invalid nickname";
			ErrorReporter.reportError(
					errorMsg, 0,
					this.activity, (JunosApplication)this.activity
					.getApplicationContext());
			this.dialog.show();
		} else if (!TextUtils.isEmpty(nickName)) {
			if (this.activity.tokenStore.renameToken(token.getOrigin(), nickName)) {
				// Only the in-memory record is updated here; the store already holds the new name
				// after renameToken returns true.
				token.setName(nickName);
			} else {
				// A failed rename in the store reopens the dialog without reporting an error.
				this.dialog.show();
			}
		} else {
			String errorMsg = "Failed to renmae soft token " + token.getOrigin() + ".";
            ErrorReporter.reportError(
           		errorMsg, 0, this.activity,
           		(JunosApplication)this.activity
           		.getApplicationContext());
			this.dialog.show();
		}
	}
}
