/*
 * Cancels the pending HTTP auth request and closes its prompt when the user backs out of the
 * credentials dialog that AuthWebViewClient builds.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

final class AuthCancelListener implements DialogInterface.OnCancelListener {
  final AuthWebViewClient owner;
  final HttpAuthHandler handler;
  final AlertDialog dialog;

  AuthCancelListener(AuthWebViewClient owner, final HttpAuthHandler handler, final AlertDialog dialog) {
	  this.owner = owner;
	  this.handler = handler;
	  this.dialog = dialog;
  }
  
  
  public final void onCancel(DialogInterface dialogInterface) {
	// Cancelling the handler means the WebView is not left waiting on the request.
	handler.cancel();
    dialog.dismiss();
  }

}
