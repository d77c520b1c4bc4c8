/*
 * Dialog button listener that finishes the web view client's sign-in activity; it is the OK button
 * of the SSL error dialog.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class FinishOnClickListener2 implements DialogInterface.OnClickListener {
	final SignInWebViewClient client;

	FinishOnClickListener2(SignInWebViewClient client) {
		this.client = client;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		client.activity.finish();
	}
}
