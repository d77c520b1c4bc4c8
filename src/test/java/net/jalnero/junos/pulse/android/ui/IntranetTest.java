package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.http.SSLUtilities;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListAdapter;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.bookmarks.BookmarkItem;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An address typed in the intranet tab opens through the gateway's launch page and goes
 * into the history tab once, however often it is opened. Intranet and mail pages go on past a
 * certificate error only with the certificate of the gateway's session.
 */
@RunWith(RobolectricTestRunner.class)
public class IntranetTest {

    private static Intent open(String address) {
        TabIntranetActivity tab = Robolectric.buildActivity(TabIntranetActivity.class).setup().get();
        ((EditText) tab.findViewById(R.id.editView)).setText(address);
        tab.findViewById(R.id.goButton).performClick();
        return shadowOf(tab).getNextStartedActivity();
    }

    /** The gateway's certificate, and another one made for the same names with another key. */
    private static final String GATEWAY = """
            -----BEGIN CERTIFICATE-----
            MIIBszCCAVmgAwIBAgIUFZOmJn5AkyyIZxhhFCOqPXniSz0wCgYIKoZIzj0EAwIw
            LzEbMBkGA1UEAwwSZ3cuZXhhbXBsZS5pbnZhbGlkMRAwDgYDVQQKDAdFeGFtcGxl
            MB4XDTI2MTIxODAxNDQxNFoXDTM2MTIxNTAxNDQxNFowLzEbMBkGA1UEAwwSZ3cu
            ZXhhbXBsZS5pbnZhbGlkMRAwDgYDVQQKDAdFeGFtcGxlMFkwEwYHKoZIzj0CAQYI
            KoZIzj0DAQcDQgAE65pqoNcA8tYyENaI7est7o8NNOvw8aJ7YMTp6X4XZ+C6zNA7
            l/ph9rTHWedoh8PtPvF3MvnxqjQZBjUauOg5OaNTMFEwHQYDVR0OBBYEFIiv1I7U
            WzHOyWsm/3dIiNaNFJOuMB8GA1UdIwQYMBaAFIiv1I7UWzHOyWsm/3dIiNaNFJOu
            MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSAAwRQIgT44I042ZnOn5ZyLL
            3GHV8TyOHXF7Gad3kkPozoLcKY8CIQDol/4pbUqc0+UGHTLrdrfvrQJLiuxktNSP
            TZXb7NdiqQ==
            -----END CERTIFICATE-----
            """;
    private static final String SAME_NAMES = """
            -----BEGIN CERTIFICATE-----
            MIIBsjCCAVmgAwIBAgIUOm/WcXsrBVf6AvXa9waOtC1vUbowCgYIKoZIzj0EAwIw
            LzEbMBkGA1UEAwwSZ3cuZXhhbXBsZS5pbnZhbGlkMRAwDgYDVQQKDAdFeGFtcGxl
            MB4XDTI2MTIxODAxNDQxNFoXDTM2MTIxNTAxNDQxNFowLzEbMBkGA1UEAwwSZ3cu
            ZXhhbXBsZS5pbnZhbGlkMRAwDgYDVQQKDAdFeGFtcGxlMFkwEwYHKoZIzj0CAQYI
            KoZIzj0DAQcDQgAEOtalT61ktovLzinEv0SzgVEZChKOZnpo7P0mzJaHAu7bVME3
            j/qs7f5MhhyrleUo7ihS94hsEh+X3miiDtmO2qNTMFEwHQYDVR0OBBYEFKJ6VFCl
            6oLYDQ5YuNGMPjYkuLS1MB8GA1UdIwQYMBaAFKJ6VFCl6oLYDQ5YuNGMPjYkuLS1
            MA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDRwAwRAIgdH9E/eVqcGMI+x70
            U/6wiL67jHVAwVdmllb+nCHamdoCIC/jSUC0nReS9Arg45PsksF4P8p3eAQz9UKC
            N8qqNGtm
            -----END CERTIFICATE-----
            """;

    private static SslCertificate certificate(String pem) throws Exception {
        return new SslCertificate((X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
    }

    @Test
    public void intranetAndMailPagesGoOnOnlyWithTheSessionsOwnCertificate() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        app.getBookmarkSource("gw.example.invalid");
        SSLUtilities.setSessionSSLCert(certificate(GATEWAY)); // as the sign-in's connection kept it
        try {
            Activity page = Robolectric.buildActivity(WebActivity.class, open("wiki.corp/start")).setup().get();
            Activity mail = Robolectric.buildActivity(EmailActivity.class).setup().get();
            for (Activity screen : new Activity[] {page, mail}) {
                WebView view = (WebView) screen.findViewById(R.id.webview);
                WebViewClient client = shadowOf(view).getWebViewClient();
                SignInTest.Answer own = new SignInTest.Answer();
                client.onReceivedSslError(view, own, new SslError(SslError.SSL_UNTRUSTED, certificate(GATEWAY),
                        "https://gw.example.invalid/"));
                assertEquals(Boolean.TRUE, own.proceeded);
                SignInTest.Answer other = new SignInTest.Answer();
                client.onReceivedSslError(view, other, new SslError(SslError.SSL_UNTRUSTED, certificate(SAME_NAMES),
                        "https://gw.example.invalid/"));
                assertNotEquals(Boolean.TRUE, other.proceeded);
            }
            // the intranet page ends the gateway session instead, and closes once its logout reports
            Gateway.until(page::isFinishing);
            assertTrue(page.isFinishing());
        } finally {
            SSLUtilities.clearSessionCert();
        }
    }

    @Test
    public void typedAddressOpensThroughTheGatewayAndIsRemembered() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        app.getBookmarkSource("gw.example.invalid"); // the session that sign-in starts

        Intent page = open("wiki.corp/start");
        assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://gw.example.invalid/dana/home/launch.cgi?url=http://wiki.corp/start",
                page.getStringExtra("URL"));
        open("wiki.corp/start");

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListAdapter rows = history.getListAdapter();
        assertEquals(2, rows.getCount()); // the header and the one address
        assertEquals("wiki.corp/start", ((BookmarkItem) rows.getItem(1)).getName());
    }
}
