/*
 * Stops the current page load and clears the WebView cache when the loading dialog is canceled.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class WebLoadCancelListener implements DialogInterface.OnCancelListener
{
	final WebActivity activity;

	WebLoadCancelListener(final WebActivity activity)
	{
		this.activity = activity;
	}

	public final void onCancel(DialogInterface dialog)
	{
		activity.webView.stopLoading();
		// true also deletes the disk cache, not only the memory cache.
		activity.webView.clearCache(true);
	}
}
