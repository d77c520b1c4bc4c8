/*
 * Cancel listener for the HTTP authentication dialog built in SignInWebViewClient. When the dialog
 * is cancelled, it cancels the pending WebView auth request and then dismisses the dialog.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

final class CancelAuthListener implements DialogInterface.OnCancelListener {
	final SignInWebViewClient client;
	final HttpAuthHandler handler;
	final AlertDialog dialog;

	CancelAuthListener(SignInWebViewClient client, HttpAuthHandler handler,
			AlertDialog dialog) {
		this.client = client;
		this.handler = handler;
		this.dialog = dialog;
	}

	@Override
	public void onCancel(DialogInterface di) {
		handler.cancel();
		dialog.dismiss();
	}
}
