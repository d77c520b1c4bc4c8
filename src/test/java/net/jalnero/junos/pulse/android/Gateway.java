package net.jalnero.junos.pulse.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The VPN gateway, played on this machine over HTTPS with its own self-signed certificate: it
 * answers the portal's pages from {@link #pages} and records each path asked for; a test adds
 * the end points it needs with {@link #handle}.
 */
public final class Gateway implements AutoCloseable {

    public final Map<String, String> pages = new TreeMap<>();
    public final List<String> requested = new CopyOnWriteArrayList<>();
    /** The gateway's key store (PKCS12, password "secret"), which a device may also trust. */
    public final File store;
    private final HttpsServer server;

    /** Port 0 takes any free port; sign-in names the gateway by host alone, so it needs 443. */
    public Gateway(File keys, String name, int port) throws Exception {
        pages.put("/", "<html><body>Gateway</body></html>");
        pages.put("/dana/home/starter.cgi",
                "<html><body onload=\"startFunc(0, '/dana/home/index_mobile_webkit.cgi', '');\">Starting</body></html>");
        pages.put("/dana/home/am_params.cgi",
                "<html><body><param name=\"parameters\" value=\"host=gw;cert_md5=0a1b2c;\"></body></html>");
        pages.put("/dana/home/index_mobile_webkit.cgi", "<html><head><script>top.DStimediff = 5 ;"
                + " top.DSfirstAccess = 1700000000 ; top.DSmaxTimeout = 3600 ;</script></head>"
                + "<body><a href=\"/dana/home/webbookmarks_mobile_webkit.cgi\">Web</a></body></html>");
        pages.put("/dana/home/webbookmarks_mobile_webkit.cgi", "<html><body>"
                + "<ul id=\"userbmTable\"><li><a href=\"/dana/home/launch.cgi?url=http://wiki\">Wiki</a></li></ul>"
                + "<ul id=\"systembmTable\"><li><a href=\"/dana/home/launch.cgi?url=http://hr\">HR</a></li>"
                + "<li><a href=\"/dana/home/launch.cgi?url=http://mail\">Mobile Webmail</a></li>"
                + "<li><a href=\"/dana/home/help.cgi\">Help</a></li></ul></body></html>");
        pages.put("/dana-na/auth/logout.cgi", "<html><body>Signed out</body></html>");

        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        store = new File(keys, name + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "gw", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host(),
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
            String page = pages.get(path);
            byte[] body = page == null ? new byte[0] : page.getBytes("UTF-8");
            exchange.sendResponseHeaders(page == null ? 404 : 200, page == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The gateway's host, with its port unless that is 443. */
    public String host() {
        int port = server.getAddress().getPort();
        return port == 443 ? "localhost" : "localhost:" + port;
    }

    public void handle(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    /** The gateway's sign-in page, shown by the sign-in screen, finishes with the session cookie set. */
    public void signIn(Activity signIn) {
        WebView page = (WebView) signIn.findViewById(R.id.webview);
        CookieManager.getInstance().setCookie("https://" + host() + "/",
                signIn.getString(R.string.dsid_cookie) + "=5e55104");
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://" + host() + "/dana/home/starter.cgi");
    }

    /** Lets the app's threads and main looper run until the condition holds (ten seconds at most). */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
