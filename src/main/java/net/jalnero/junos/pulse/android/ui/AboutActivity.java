package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The about page: the app's versions and those of its signature databases, in a WebView whose
 * links open outside it (AboutPageClient).
 */
public class AboutActivity extends Activity {

    /**
     * Set after a link is handled, so that the page is shown again once.
     */
    boolean reloadContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        WebView webView = (WebView) findViewById(R.id.webAbout);
        webView.setWebViewClient(new AboutPageClient(this));
        webView.loadDataWithBaseURL(null, getPageHtml(), "text/html", "utf-8", null);
    }

    final String getPageHtml() {
        StringBuilder html = new StringBuilder("<html><body><h3>")
                .append(TextUtils.htmlEncode(getString(R.string.app_name))).append("</h3>");
        line(html, getString(R.string.about_version, getString(R.string.app_version_name)));
        line(html, getString(R.string.about_toolkit, getString(R.string.toolkit_version_name)));
        line(html, getString(R.string.about_virus_def, String.valueOf(PreferenceStore.getVgDbVersion())));
        line(html, getString(R.string.about_malware_def, String.valueOf(PreferenceStore.getMalwareDbVersion())));
        if (PreferenceStore.getLastUpdateDate() != null) {
            line(html, getString(R.string.about_last_sync,
                    DeviceUtils.formatTimestamp(PreferenceStore.getLastUpdateDate())));
        }
        return html.append("</body></html>").toString();
    }

    private static void line(StringBuilder html, String text) {
        html.append("<p>").append(TextUtils.htmlEncode(text)).append("</p>");
    }
}
