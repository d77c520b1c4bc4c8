/*
 * Submit-button listener for the HTTP authentication dialog. It passes the username and password
 * fields to the pending auth handler, then dismisses the dialog.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

final class SubmitCredentialsListener implements View.OnClickListener {
	final SignInWebViewClient client;
	final HttpAuthHandler handler;
	final EditText usernameField;
	final EditText passwordField;
	final AlertDialog dialog;

	SubmitCredentialsListener(SignInWebViewClient client, HttpAuthHandler handler,
			EditText usernameField, EditText passwordField, AlertDialog dialog) {
		this.client = client;
		this.handler = handler;
		this.usernameField = usernameField;
		this.passwordField = passwordField;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		// Field text goes through as typed and untrimmed; empty fields are sent as empty strings.
		handler.proceed(usernameField.getText().toString(), passwordField
				.getText().toString());
		dialog.dismiss();
	}
}
