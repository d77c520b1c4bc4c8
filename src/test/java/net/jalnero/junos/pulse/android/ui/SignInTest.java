package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.session.Session;
import net.jalnero.junos.pulse.android.util.ConnectionManager;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 4: when the gateway's sign-in page finishes with the session cookie set, the sign-in screen
 * hides the page, keeps the cookie and starts the portal session on the gateway's host.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void sessionCookieFromTheSignInPageStartsTheSession() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        new ConnectionManager().addConnection("https://gw.example.invalid", "Office", "alice", "Staff", "Users",
                null, null, null, null);
        SignInActivity screen = Robolectric.buildActivity(SignInActivity.class,
                new Intent(app, SignInActivity.class).putExtra("profileName", "Office")).setup().get();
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
}
