/*
 * Sends the username and password typed in the HTTP authentication dialog to the WebView's pending
 * request, then closes the dialog.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

final class HttpAuthSubmitListener implements View.OnClickListener
{	
	final WebActivityViewClient viewClient;
	final HttpAuthHandler handler;
	final EditText usernameField;
	final EditText passwordField;
	final AlertDialog dialog;

	HttpAuthSubmitListener(final WebActivityViewClient viewClient, HttpAuthHandler handler, EditText username, EditText password, AlertDialog dialog)
	{
		this.viewClient = viewClient;
		this.handler = handler;
		this.usernameField = username;
		this.passwordField = password;
		this.dialog = dialog;
	}

	public final void onClick(View v)
	{
		// Both fields are read when Submit is pressed; empty fields are sent as empty strings, not
		// rejected.
		String username = usernameField.getText().toString();
		String password = passwordField.getText().toString();
		// Each handler answers one authentication challenge; if the server rejects the
		// credentials, it sends a new request and the dialog appears again.
		handler.proceed(username, password);
		dialog.dismiss();
	}
}
