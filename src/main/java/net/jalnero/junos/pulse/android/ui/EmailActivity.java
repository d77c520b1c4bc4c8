package net.jalnero.junos.pulse.android.ui;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebView;

import net.jalnero.junos.pulse.android.VpnAppState;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Webmail through the gateway: the session's email bookmark in a web view (AuthWebViewClient).
 */
public class EmailActivity extends RemoteServiceActivity {

    WebView webView;
    ProgressDialog progressDialog;

    static VpnAppState getSessionState(EmailActivity activity) {
        return (VpnAppState) activity.getApplicationContext();
    }

    /** Drops the lost session. */
    static void resetSession(EmailActivity activity) {
        getSessionState(activity).refresh();
    }

    /** Leaves the mail page when the gateway session can't be used. */
    final void getPulseApplication() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_screen);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setOnCancelListener(new EmailCancelListener(this));
        webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new AuthWebViewClient(this, (byte) 0));
        Session session = getSessionState(this).getBookmarkManager();
        if (session == null || session.getSessionParameters().getEmailURL() == null) {
            finish();
            return;
        }
        webView.loadUrl(session.buildUrl(session.getSessionParameters().getEmailURL()));
    }
}
