package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Shows the EULA page with accept and decline buttons. Accept goes on to LaunchActivity, decline
 * leaves.
 */
public class EulaActivity extends Activity {

    /**
     * The extras the activity was started with, passed on after acceptance.
     */
    Bundle extras;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eula_layout);
        extras = getIntent().getExtras();

        findViewById(R.id.terms_accept).setOnClickListener(new EulaAcceptListener(this));
        findViewById(R.id.terms_decline).setOnClickListener(new EulaDeclineListener(this));
        findViewById(R.id.terms_accept2).setOnClickListener(new EulaAcceptListener(this));
        findViewById(R.id.terms_decline2).setOnClickListener(new EulaDeclineListener(this));
        // The buttons below the page show once it is drawn; a build may also put a pair on top.
        if (getResources().getBoolean(R.bool.eula_buttons_on_top)) {
            findViewById(R.id.eula_buttons2).setVisibility(View.VISIBLE);
        }

        WebView webView = (WebView) findViewById(R.id.webview_terms);
        webView.setWebViewClient(new EulaWebViewClient(this));
        webView.setPictureListener(new EulaPictureListener(this));
        webView.loadUrl("file:///android_asset/" + LaunchActivity.EULA_FILE);
    }
}
