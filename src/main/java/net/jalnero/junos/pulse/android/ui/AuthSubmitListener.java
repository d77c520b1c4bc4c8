/*
 * Submits the username and password typed into the auth dialog that AuthWebViewClient builds,
 * answering its pending HTTP auth request, then closes the dialog.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.widget.EditText;

final class AuthSubmitListener implements View.OnClickListener {
  final AuthWebViewClient owner;
  final HttpAuthHandler handler;
  final EditText usernameField;
  final EditText passwordField;
  final AlertDialog dialog;

  AuthSubmitListener(AuthWebViewClient owner, final HttpAuthHandler handler, final EditText usernameField, final EditText passwordField, final AlertDialog dialog) {
	  this.owner = owner;
	  this.handler = handler;
	  this.usernameField = usernameField;
	  this.passwordField = passwordField;
	  this.dialog = dialog;
  }
  
  
  public final void onClick(View view) {
	// Both fields are sent exactly as typed, with no trimming, and an empty field is sent as an
	// empty string.
	handler.proceed(usernameField.getText().toString(), passwordField.getText().toString());
	dialog.dismiss();
  }

}
