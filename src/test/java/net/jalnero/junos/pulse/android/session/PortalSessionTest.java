package net.jalnero.junos.pulse.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SSLUtilities;
import android.os.Looper;
import android.webkit.WebView;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.ui.EmailActivity;
import net.jalnero.junos.pulse_samsung_newsig.android.R;
import net.jalnero.xplatform.SessionParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Against a gateway on this machine, the portal's starter, parameter, index and bookmark
 * pages become the session's parameters and bookmarks, and logout ends the session. The
 * gateway's certificate is remembered on first use, and another one later is not trusted.
 * The webmail screen opens the portal's webmail bookmark.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalSessionTest {

    @Rule
    public TemporaryFolder keys = new TemporaryFolder();

    /** Listens for the session's outcome the way the sign-in screen does. */
    private static final class Outcome implements SessionListener {
        Integer connected;
        Integer disconnected;

        @Override
        public void onConnected(Session session, int result) {
            connected = result;
        }

        @Override
        public void onDisconnected(Session session, int result) {
            disconnected = result;
        }
    }

    private static void await(Outcome outcome, boolean connect) throws InterruptedException {
        for (int i = 0; i < 500 && (connect ? outcome.connected : outcome.disconnected) == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void portalPagesBecomeSessionParametersThenLogout() throws Exception {
        try (Gateway server = new Gateway(keys.getRoot(), "first", 0);
                Gateway other = new Gateway(keys.getRoot(), "second", 0)) {
            String host = server.host();
            // the session that sign-in starts on the application
            Session session = ((JunosApplication) RuntimeEnvironment.getApplication()).getBookmarkSource(host);
            Outcome outcome = new Outcome();
            session.addListener(outcome);
            assertTrue(session.connect());
            await(outcome, true);
            assertEquals(Integer.valueOf(0), outcome.connected);

            SessionParameters params = session.getSessionParameters();
            assertTrue(params.getVPNEnabled());
            assertEquals("0a1b2c", params.getCertHashStr());
            assertEquals(1700000000L, params.getFirstAccess());
            assertEquals(3600L, params.getMaxTimeout());
            assertTrue(params.getWebEnabled());
            assertEquals(1, params.getCustomBookmarks().size());
            assertEquals("Wiki", params.getCustomBookmarks().get(0).getName());
            assertEquals("/dana/home/launch.cgi?url=http://wiki", params.getCustomBookmarks().get(0).getLaunchURL());
            assertEquals(1, params.getRoleBookmarks().size());
            assertEquals("HR", params.getRoleBookmarks().get(0).getName());
            assertTrue(SSLUtilities.isCertTrusted());

            // the portal's webmail bookmark is the address the webmail screen opens
            EmailActivity mail = Robolectric.buildActivity(EmailActivity.class).setup().get();
            assertEquals("https://" + host + "/dana/home/launch.cgi?url=http://mail",
                    shadowOf((WebView) mail.findViewById(R.id.webview)).getLastLoadedUrl());

            assertTrue(session.logout());
            await(outcome, false);
            assertEquals(Integer.valueOf(0), outcome.disconnected);
            assertTrue(server.requested.contains("/dana-na/auth/logout.cgi"));

            // signed in again, a gateway answering with another certificate is not trusted
            Session again = new Session(host, "JunosPulse");
            Outcome trusted = new Outcome();
            again.addListener(trusted);
            again.connect();
            await(trusted, true);
            assertEquals(Integer.valueOf(0), trusted.connected);
            Session changed = new Session(other.host(), "JunosPulse");
            Outcome refused = new Outcome();
            changed.addListener(refused);
            changed.connect();
            await(refused, true);
            assertEquals(Integer.valueOf(Session.STATE_CERT_UNTRUSTED), refused.connected);
            assertTrue(!SSLUtilities.isCertTrusted());
        }
    }
}
