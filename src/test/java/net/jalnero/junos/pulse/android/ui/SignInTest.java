package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.util.ConnectionManager;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * When the gateway's sign-in page finishes with the session cookie set, the sign-in screen
 * hides the page, keeps the cookie and starts the portal session on the gateway's host. An
 * untrusted gateway certificate can be viewed, then accepted or declined. Another app's
 * connect command reaches sign-in with the profile of its address.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The sign-in screen for a stored profile, as the VPN tab opens it. */
    private static SignInActivity signIn() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        new ConnectionManager().addConnection("https://gw.example.invalid", "Office", "alice", "Staff", "Users",
                null, null, null, null);
        return Robolectric.buildActivity(SignInActivity.class,
                new Intent(app, SignInActivity.class).putExtra("profileName", "Office")).setup().get();
    }

    @Test
    public void sessionCookieFromTheSignInPageStartsTheSession() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        SignInActivity screen = signIn();
        WebView page = (WebView) screen.findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();

        // the gateway signs the user in and sets its session cookie; the page then finishes loading
        String cookie = app.getString(R.string.dsid_cookie) + "=5e55104";
        CookieManager.getInstance().setCookie("https://gw.example.invalid/", cookie);
        client.onPageFinished(page, "https://gw.example.invalid/dana/home/starter.cgi");

        assertEquals(View.GONE, page.getVisibility());
        Session session = app.getBookmarkManager();
        assertEquals("gw.example.invalid", session.getHost());
        assertEquals(cookie, session.getCookies()[0]);
        assertTrue(app.getSharedPreferences("Cookie Preferences", Context.MODE_PRIVATE)
                .getString("cookies", "").contains(cookie));
    }

    @Test
    public void connectCommandFromAnotherAppReachesSignInWithItsProfile() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        new ConnectionManager().addConnection("https://gw.example.invalid", "Office", "alice", "Staff", "Users",
                null, null, null, null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnServiceIcs.class),
                Robolectric.buildService(VpnServiceIcs.class).create().get().onBind(new Intent()));
        ComponentName entry = new ComponentName(app, ExplicitIntentActivity.class);
        assertTrue(app.getPackageManager().getActivityInfo(entry, 0).exported);

        Intent command = new Intent().setComponent(entry).putExtra("Junos Pulse Vpn Command", 1)
                .putExtra("Url", "gw.example.invalid/");
        ExplicitIntentActivity received = Robolectric.buildActivity(ExplicitIntentActivity.class, command).setup().get();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(received).getNextStartedActivity()).setup().get();
        Intent tab = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("1")).getContentAsIntent();
        VPNActivity vpn = Robolectric.buildActivity(VPNActivity.class, tab).setup().get();

        Intent signIn = shadowOf(vpn).getNextStartedActivity();
        while (signIn != null && !signIn.hasExtra("Url")) {
            signIn = shadowOf(vpn).getNextStartedActivity(); // the tab's own sign-in once the tunnel service is bound
        }
        assertEquals(SignInActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("gw.example.invalid", signIn.getStringExtra("Url"));
        assertEquals("Office", app.getProfile(app.getLastUpdate()).getDisplayName());
    }

    /** The web view's answer to a certificate error, as a page's client gives it. */
    static final class Answer extends SslErrorHandler {
        Boolean proceeded;

        @Override
        public void proceed() {
            proceeded = true;
        }

        @Override
        public void cancel() {
            proceeded = false;
        }
    }

    @Test
    public void untrustedGatewayCertificateIsViewedThenAcceptedOrDeclined() {
        SignInActivity screen = signIn();
        WebView page = (WebView) screen.findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();
        SslError error = new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("gw.example.invalid", "Own CA", "2026-01-01", "2027-01-01"), "https://gw.example.invalid/");

        Answer accepted = new Answer();
        client.onReceivedSslError(page, accepted, error);
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.viewcertbutton).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != warning); // the certificate's details
        warning.findViewById(R.id.accept).performClick();
        assertEquals(Boolean.TRUE, accepted.proceeded);

        Answer declined = new Answer();
        client.onReceivedSslError(page, declined, error);
        ShadowDialog.getLatestDialog().findViewById(R.id.decline).performClick();
        assertEquals(Boolean.FALSE, declined.proceeded);
        assertTrue(screen.isFinishing());
    }
}
