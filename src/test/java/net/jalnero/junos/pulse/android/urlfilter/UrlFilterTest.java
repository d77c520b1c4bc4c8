package net.jalnero.junos.pulse.android.urlfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.StoreProvider;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A policy loaded from XML turns the filter on; each url the browser opens is allowed or blocked
 * by the admin and user lists or, for the rest, by its categories from the gateway, and logged.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlFilterTest {

    private static final Uri BOOKMARKS = Uri.parse("content://browser/bookmarks");

    /** The browser's history, newest row first. */
    public static class BrowserHistory extends StoreProvider {
        static final List<String> urls = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {"_id", "url"});
            for (int i = urls.size() - 1; i >= 0; i--) {
                rows.addRow(new Object[] {i + 1, urls.get(i)});
            }
            return rows;
        }
    }

    private static final String POLICY = "<urlPolicy>"
            + "<adminBlackList><url><url>ads.example.org</url></url></adminBlackList>"
            + "<whiteList><url><url>news.example.org</url></url></whiteList>"
            + "<category><categoryId><categoryId>7</categoryId></categoryId>"
            + "<categoryAction>1</categoryAction></category>"
            + "<defaultAction>0</defaultAction><uncategorizedAction>0</uncategorizedAction>"
            + "<reportInterval>0</reportInterval></urlPolicy>";

    private final List<String> lookups = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Opens the url in the browser and waits for the filter's logged decision. */
    private Integer visit(Application app, String url) throws InterruptedException {
        BrowserHistory.urls.add(url);
        app.getContentResolver().notifyChange(BOOKMARKS, null);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 250; i++) {
            try (Cursor row = UrlLogOpenHelper.openReadableDatabase(app).rawQuery(
                    "SELECT actionCode FROM urlHistory WHERE urlName = ?", new String[] {url})) {
                if (row.moveToFirst()) {
                    Thread.sleep(100); // the worker redirects after logging
                    return row.getInt(0);
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static String lastPageOpened(Application app) {
        String last = null;
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            last = next.getDataString();
        }
        return last;
    }

    @Test
    public void policyListsAndCategoriesDecide() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(BrowserHistory.class, "browser");
        PreferenceStore.initialize(app);
        PreferenceStore.setAntiTheftUrlActive(true); // the licensed feature, as the policy reply leaves it

        HttpServer gateway = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        gateway.createContext("/catservice/categories", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            lookups.add(query);
            byte[] body = (query.contains("casino") ? "{\"categories\":[3,7]}" : "{\"categories\":[]}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        gateway.start();
        PreferenceStore.setIpAddress("http://localhost:" + gateway.getAddress().getPort() + "/soap");
        try {
            assertTrue(UrlPolicyLoader.applyUrlPolicy(app, new StringReader(POLICY)));
            assertTrue(PreferenceStore.isUrlEnabled());
            Intent start = shadowOf(app).getNextStartedService();
            assertEquals(URLFilterService.class.getName(), start.getComponent().getClassName());
            Robolectric.buildService(URLFilterService.class, start).create().startCommand(0, 1);

            assertEquals(Integer.valueOf(UrlLogOpenHelper.ACTION_BLOCK), visit(app, "http://ads.example.org/banner"));
            assertEquals(app.getString(R.string.url_redirect), lastPageOpened(app));
            assertEquals(Integer.valueOf(UrlLogOpenHelper.ACTION_ALLOW), visit(app, "https://news.example.org/today"));
            assertTrue(lookups.isEmpty());

            assertEquals(Integer.valueOf(UrlLogOpenHelper.ACTION_BLOCK), visit(app, "http://www.casino.example.com/"));
            assertEquals(app.getString(R.string.url_redirect), lastPageOpened(app));
            assertEquals(Integer.valueOf(UrlLogOpenHelper.ACTION_ALLOW), visit(app, "http://shop.example.com/"));
            assertNull(lastPageOpened(app));
            assertEquals(2, lookups.size());
            assertTrue(lookups.get(0).contains("url=http://www.casino.example.com/"));
        } finally {
            gateway.stop(0);
        }
    }
}
