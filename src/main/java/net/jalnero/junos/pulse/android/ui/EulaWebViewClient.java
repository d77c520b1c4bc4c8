/*
 * Decides which links the EULA WebView follows. File URLs load normally, URLs starting with http
 * load only while the network is connected, and anything else is swallowed.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class EulaWebViewClient extends WebViewClient {
	final EulaActivity activity;


	EulaWebViewClient(EulaActivity activity) {
		this.activity = activity;
	}
	
	
	public final boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean result = true;
		if (url.startsWith("file:")) {
			// The default returns false, which lets the WebView load the file itself.
			result = super.shouldOverrideUrlLoading(view, url);
		}
		else if (url.startsWith("http")) {
			if(DeviceUtils.isNetworkConnected(activity)) {
				// Loading by hand and returning true avoids a second load. When offline, a popup
				// reports that there is no connection instead.
				view.loadUrl(url);
			}
			else {
                Intent popUpActivity = new Intent(activity, GenericPopupActivity.class);
                popUpActivity.putExtra("title", activity.getString(R.string.app_name));
                popUpActivity.putExtra("message",
                        activity.getString(R.string.no_network_connection_message));
                activity.startActivity(popUpActivity);  
			}
		}
		return result;
	}

}
