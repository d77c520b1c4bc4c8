/*
 * Loads the address typed in the web screen's bar. It adds the intranet scheme when none is
 * present, rewrites the URL through the app, reports the link, loads it in the WebView and records
 * the typed and final URLs as a bookmark item.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class UrlBarClickListener implements View.OnClickListener
{
	final WebActivity activity;

	UrlBarClickListener(final WebActivity activity)
	{
		this.activity = activity;
	}

	public final void onClick(View v)
	{
		String requestedUrl = activity.addressBar.getText().toString().trim();
		// Empty input or a host that WebActivity.isValidHost rejects does nothing: nothing is
		// loaded or recorded.
		if(requestedUrl != null && requestedUrl.length() > 0 && WebActivity.isValidHost(requestedUrl))
		{
			// Prefix the intranet scheme when the entered address has none
			String urlToCompare = (!(requestedUrl.contains(activity.getString(R.string.intranet_http))) && !(requestedUrl.contains(activity.getString(R.string.intranet_https)))) ? (activity.getString(R.string.intranet_http) + requestedUrl) : (requestedUrl);
			// The rewrite runs on the prefixed address, so the scheme check comes first. A scheme
			// found anywhere in the text, not only at the start, counts as present.
			String fullUrl = activity.getJunosApp().rewriteUrl(urlToCompare);

					String msg = "Link opened: " + fullUrl;
					// Opened links are reported with level 0; load errors in WebActivityViewClient
					// use 1.
					ErrorReporter.reportError(msg, 0, activity, activity.getJunosApp());
					activity.webView.loadUrl(fullUrl);
					// The item pairs the text the user typed with the rewritten URL that is
					// actually loaded.
					BookmarkItem d = new BookmarkItem(requestedUrl, fullUrl);
					activity.recordDetection(d);
			}
		}
	}
