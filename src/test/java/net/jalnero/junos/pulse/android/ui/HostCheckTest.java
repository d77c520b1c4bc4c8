package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.hc.HCService;
import net.jalnero.junos.pulse.android.util.ConnectionManager;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A gateway on this machine asks for a host check during sign-in; the device's
 * measurements reach it in the TNC handshake, it renews the pre-authentication cookie, and the
 * sign-in page goes on with the renewed cookie, or the sign-in is rejected when the gateway gives
 * the device no access.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the device's trust store is the JVM's, which the test points at the gateway
public class HostCheckTest {

    @Rule
    public TemporaryFolder keys = new TemporaryFolder();

    private static final String WELCOME = "https://localhost/dana-na/auth/url_default/welcome.cgi";

    /** What the gateway's host check end point received: each round's cookies and body. */
    private final List<String> cookies = new CopyOnWriteArrayList<>();
    private final List<String> bodies = new CopyOnWriteArrayList<>();

    private static byte[] avp(int type, byte[] data) {
        int length = 8 + data.length;
        return ByteBuffer.allocate((length + 3) & ~3).putInt(type).putInt(length).put(data).array();
    }

    /** A gateway whose host check answers the device's measurements with the given result (0 allowed, 1 no access). */
    private Gateway gateway(int verdict) throws Exception {
        Gateway gateway = new Gateway(keys.getRoot(), "gw", 443);
        gateway.handle("/dana-na/hc/tnchcupdate.cgi", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
            cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            bodies.add(body);
            byte[] reply = new byte[0];
            if (body.contains("platform=Android")) {
                reply = avp(19, avp(18, ByteBuffer.allocate(4).putInt(verdict).array()));
                exchange.getResponseHeaders().add("Set-Cookie", "DSPREAUTH=renewed; path=/; secure");
            }
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        // the device trusts the gateway's certificate
        System.setProperty("javax.net.ssl.trustStore", gateway.store.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        return gateway;
    }

    @After
    public void signOutAndForgetTrust() {
        ((JunosApplication) RuntimeEnvironment.getApplication()).refresh();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /** Opens sign-in on the gateway, whose welcome page asks for a host check, and runs the service it starts. */
    private static ActivityController<SignInActivity> signInWithHostCheck(HCService[] service) {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        new ConnectionManager().addConnection("https://localhost", "Office", "alice", "Staff", "Users",
                null, null, null, null);
        HCService hc = Robolectric.buildService(HCService.class).create().get();
        service[0] = hc;
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, HCService.class),
                hc.onBind(new Intent()));
        ActivityController<SignInActivity> controller = Robolectric.buildActivity(SignInActivity.class,
                new Intent(app, SignInActivity.class).putExtra("profileName", "Office")).setup();
        WebView page = (WebView) controller.get().findViewById(R.id.webview);
        WebViewClient client = shadowOf(page).getWebViewClient();

        CookieManager.getInstance().setCookie("https://localhost/", "DSPREAUTH=first");
        CookieManager.getInstance().setCookie("https://localhost/", "DSSIGNIN=url_default");
        client.onPageStarted(page, WELCOME, null);
        // the welcome page's script asks the app for a host check
        ((ParseHtmlPageJSInterface) shadowOf(page).getJavascriptInterface("HTMLOUT")).showHTML("my APP");
        client.onPageFinished(page, WELCOME);

        Intent start = shadowOf(app).getNextStartedService();
        while (!HCService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService(); // the security service that sign-in starts too
        }
        hc.onStartCommand(start, 0, 1);
        return controller;
    }

    @Test
    public void measurementsReachTheGatewayAndSignInGoesOnWithTheRenewedCookie() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        try (Gateway gateway = gateway(0)) {
            HCService[] hc = new HCService[1];
            ActivityController<SignInActivity> screen = signInWithHostCheck(hc);
            WebView page = (WebView) screen.get().findViewById(R.id.webview);
            Gateway.until(() -> WELCOME.equals(shadowOf(page).getLastLoadedUrl()));

            assertEquals(WELCOME, shadowOf(page).getLastLoadedUrl()); // the page goes on
            assertTrue(bodies.get(0).contains("rooted=false"));
            assertEquals("DSPREAUTH=first; DSSIGNIN=url_default", cookies.get(0));
            assertTrue(cookies.get(1).startsWith("DSPREAUTH=renewed;")); // the next round carries the renewed cookie
            assertTrue(CookieManager.getInstance().getCookie(WELCOME).contains("DSPREAUTH=renewed"));

            // the gateway signs the user in: the host check ends with the session
            CookieManager.getInstance().setCookie("https://localhost/", app.getString(R.string.dsid_cookie) + "=5e55104");
            shadowOf(page).getWebViewClient().onPageFinished(page, "https://localhost/dana/home/starter.cgi");
            Gateway.until(() -> !new File(app.getFilesDir(), "narport.txt").exists());
            assertTrue(shadowOf(hc[0]).isStoppedBySelf());
            assertFalse(new File(app.getFilesDir(), "narport.txt").exists());
            assertTrue(screen.get().isFinishing());
            screen.destroy();
        }
    }

    @Test
    public void aDeviceTheGatewayGivesNoAccessIsRejected() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        try (Gateway gateway = gateway(1)) {
            HCService[] hc = new HCService[1];
            ActivityController<SignInActivity> screen = signInWithHostCheck(hc);
            String message = app.getString(R.string.sign_in_rejected);
            Gateway.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

            AlertDialog rejected = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(message, shadowOf(rejected).getMessage().toString());
            assertTrue(bodies.get(0).contains("platform=Android"));
            assertTrue(shadowOf(hc[0]).isStoppedBySelf());
            Gateway.until(() -> !new File(app.getFilesDir(), "narport.txt").exists()); // the NAR client has stopped
            rejected.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            Gateway.until(() -> screen.get().isFinishing());
            assertTrue(screen.get().isFinishing());
            screen.destroy();
        }
    }
}
