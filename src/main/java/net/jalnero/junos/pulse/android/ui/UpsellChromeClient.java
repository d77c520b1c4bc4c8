/*
 * Chrome client that finishes the upsell activity when a page asks to close its window. It does so
 * only if that window is the activity's own web view.
 */
package net.jalnero.junos.pulse.android.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class UpsellChromeClient extends WebChromeClient {
    final UpsellWebActivity activity;

    UpsellChromeClient(UpsellWebActivity upsellWebActivity) {
        this.activity = upsellWebActivity;
    }

    @Override
    public final void onCloseWindow(WebView window) {
        if (window == this.activity.webView) {
            this.activity.finish();
        }
    }
}
