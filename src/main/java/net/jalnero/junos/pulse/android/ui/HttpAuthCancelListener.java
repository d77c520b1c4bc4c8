/*
 * Cancels the pending HTTP authentication request and closes its dialog when the user cancels the
 * credentials dialog.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.HttpAuthHandler;

final class HttpAuthCancelListener implements DialogInterface.OnCancelListener
{	

	final WebActivityViewClient viewClient;
	final HttpAuthHandler handler;
	final AlertDialog dialog;

	HttpAuthCancelListener(final WebActivityViewClient viewClient, HttpAuthHandler handler, AlertDialog dialog)
	{
		this.viewClient = viewClient;
		this.handler = handler;
		this.dialog = dialog;
	}

	public final void onCancel(DialogInterface di)
	{
		// Cancelling the handler lets the WebView finish the request without credentials instead
		// of waiting for a reply.
		handler.cancel();
		dialog.dismiss();
	}
}
