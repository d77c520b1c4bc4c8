package net.jalnero.junos.pulse.android.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.SSLUtilities;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
 * Job 5 against a gateway on this machine: the portal's starter, parameter, index and bookmark
 * pages become the session's parameters and bookmarks, and logout ends the session. Job 3: the
 * gateway's certificate is remembered on first use, and another one later is not trusted. Job 9:
 * the webmail screen opens the portal's webmail bookmark.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalSessionTest {

    @Rule
    public TemporaryFolder keys = new TemporaryFolder();

    private static final Map<String, String> PAGES = new TreeMap<>();

    static {
        PAGES.put("/", "<html><body>Gateway</body></html>");
        PAGES.put("/dana/home/starter.cgi",
                "<html><body onload=\"startFunc(0, '/dana/home/index_mobile_webkit.cgi', '');\">Starting</body></html>");
        PAGES.put("/dana/home/am_params.cgi",
                "<html><body><param name=\"parameters\" value=\"host=gw;cert_md5=0a1b2c;\"></body></html>");
        PAGES.put("/dana/home/index_mobile_webkit.cgi", "<html><head><script>top.DStimediff = 5 ;"
                + " top.DSfirstAccess = 1700000000 ; top.DSmaxTimeout = 3600 ;</script></head>"
                + "<body><a href=\"/dana/home/webbookmarks_mobile_webkit.cgi\">Web</a></body></html>");
        PAGES.put("/dana/home/webbookmarks_mobile_webkit.cgi", "<html><body>"
                + "<ul id=\"userbmTable\"><li><a href=\"/dana/home/launch.cgi?url=http://wiki\">Wiki</a></li></ul>"
                + "<ul id=\"systembmTable\"><li><a href=\"/dana/home/launch.cgi?url=http://hr\">HR</a></li>"
                + "<li><a href=\"/dana/home/launch.cgi?url=http://mail\">Mobile Webmail</a></li>"
                + "<li><a href=\"/dana/home/help.cgi\">Help</a></li></ul></body></html>");
        PAGES.put("/dana-na/auth/logout.cgi", "<html><body>Signed out</body></html>");
    }

    private final List<String> requested = new ArrayList<>();

    /** A gateway with its own self-signed certificate for the given host name. */
    private HttpsServer gateway(String name) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        String cn = "localhost:" + server.getAddress().getPort();
        File store = new File(keys.getRoot(), name + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "gw", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + cn,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requested.add(path);
            String page = PAGES.get(path);
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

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
        HttpsServer server = gateway("first");
        HttpsServer other = gateway("second");
        try {
            String host = "localhost:" + server.getAddress().getPort();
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

            // job 9: the portal's webmail bookmark is the address the webmail screen opens
            EmailActivity mail = Robolectric.buildActivity(EmailActivity.class).setup().get();
            assertEquals("https://" + host + "/dana/home/launch.cgi?url=http://mail",
                    shadowOf((WebView) mail.findViewById(R.id.webview)).getLastLoadedUrl());

            assertTrue(session.logout());
            await(outcome, false);
            assertEquals(Integer.valueOf(0), outcome.disconnected);
            assertTrue(requested.contains("/dana-na/auth/logout.cgi"));

            // signed in again, a gateway answering with another certificate is not trusted
            Session again = new Session(host, "JunosPulse");
            Outcome trusted = new Outcome();
            again.addListener(trusted);
            again.connect();
            await(trusted, true);
            assertEquals(Integer.valueOf(0), trusted.connected);
            Session changed = new Session("localhost:" + other.getAddress().getPort(), "JunosPulse");
            Outcome refused = new Outcome();
            changed.addListener(refused);
            changed.connect();
            await(refused, true);
            assertEquals(Integer.valueOf(Session.STATE_CERT_UNTRUSTED), refused.connected);
            assertTrue(!SSLUtilities.isCertTrusted());
        } finally {
            server.stop(0);
            other.stop(0);
        }
    }
}
