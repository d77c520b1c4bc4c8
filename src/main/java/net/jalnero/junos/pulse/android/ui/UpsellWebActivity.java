/*
 * Loads a page whose address comes from the launching intent into a WebView, with a header caption
 * also taken from the intent. onCreate only prepares the window and header. onResume looks up the
 * WebView, configures it and loads the page, so the page is reloaded each time the activity
 * resumes. The back key walks the WebView's history before closing the screen.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Shows the upsellWeb page.
 */
public class UpsellWebActivity extends Activity {

  /**
   * Intent extra keys for the page address and the header caption.
   */
  public final static String EXTRA_UPSELL_URL = "upsellUrl";
  public final static String EXTRA_HEADER_TEXT = "headerText";
  String upsellUrl = null;
  WebView webView = null;

  /**
   * Performs the same steps as onResume: it reads the address, sets the WebView to save no
   * passwords or form data, allows JavaScript and script-opened windows, and attaches the page and
   * chrome clients.
   */
  private void loadUpsellPage () {
    upsellUrl = getIntent().getStringExtra(EXTRA_UPSELL_URL);
    webView = (WebView) findViewById(R.id.webview);

    WebSettings webSettings = webView.getSettings();
    webSettings.setSavePassword(false);
    webSettings.setSaveFormData(false);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setBuiltInZoomControls(true);

    webView.setWebViewClient(new UpsellUrlClient(this));
    webView.setWebChromeClient(new UpsellChromeClient(this));

    // And now launch our page.
    webView.loadUrl(upsellUrl);
  }

  @Override
  public void onBackPressed() {
    // webView is assigned in onResume, which runs before the user can press back.
    if (webView.canGoBack()) {
        webView.goBack();
    } else {
      finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // requestWindowFeature must come before setContentView. Its result says whether the title bar
    // was removed, and the header text is only set in that case.
    boolean hasCustomTitle = requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.security_register_web_screen);

    TextView tv = (TextView) findViewById(R.id.header_title);

    if(hasCustomTitle && tv != null) {
      tv.setText(getIntent().getStringExtra(EXTRA_HEADER_TEXT));
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Clears the earlier content before reloading; on the first resume webView is still null.
    if (webView != null) {
        webView.clearView();
    }
    upsellUrl = getIntent().getStringExtra(EXTRA_UPSELL_URL);
    webView = (WebView) findViewById(R.id.webview);

    WebSettings webSettings = webView.getSettings();
    webSettings.setSavePassword(false);
    webSettings.setSaveFormData(false);
    webSettings.setJavaScriptEnabled(true);
    webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    webSettings.setBuiltInZoomControls(true);

    webView.setWebViewClient(new UpsellUrlClient(this));
    webView.setWebChromeClient(new UpsellChromeClient(this));
    // And now launch our page.
    webView.loadUrl(upsellUrl);
  }
}
