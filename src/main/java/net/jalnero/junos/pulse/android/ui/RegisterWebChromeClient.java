/*
 * Chrome client for the web registration screen. A window-close request ends the activity only
 * when it comes from the activity's own WebView; requests from any other WebView are ignored.
 */
package net.jalnero.junos.pulse.android.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Finishes the registration activity when its WebView closes the window.
 */
final class RegisterWebChromeClient extends WebChromeClient {
    SecurityRegisterWebActivity activity;

    RegisterWebChromeClient(SecurityRegisterWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCloseWindow(WebView view) {
        if (view == activity.webView) {
            activity.finish();
        }
    }
}
