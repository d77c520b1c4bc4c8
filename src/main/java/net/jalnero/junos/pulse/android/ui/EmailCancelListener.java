package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

/**
 * Cancel listener for the email progress dialog.
 */
final class EmailCancelListener implements DialogInterface.OnCancelListener {
	final EmailActivity activity;


	EmailCancelListener(EmailActivity activity) {
		this.activity = activity;
	}
	
	
	public final void onCancel(DialogInterface dialog) {
		// if the progress dialog is dismissed, stop the web view activity
		activity.webView.stopLoading();
	}

}
