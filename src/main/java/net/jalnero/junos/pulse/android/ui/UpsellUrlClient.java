/*
 * Keeps all navigation inside the upsell web view and ends the activity on an endSession URL.
 */
package net.jalnero.junos.pulse.android.ui;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class UpsellUrlClient extends WebViewClient {
    final UpsellWebActivity activity;

    UpsellUrlClient(UpsellWebActivity upsellWebActivity) {
        this.activity = upsellWebActivity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // indexOf greater than 0 requires at least one character before "?endSession=". Returning
        // true stops the WebView from handling the URL itself.
        if (url.indexOf("?endSession=") > 0) {
            this.activity.finish();
        } else {
            view.loadUrl(url);
        }
        return true;
    }
}
