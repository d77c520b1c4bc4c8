package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.ManagementServer;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The update screen's app update asks the management server, whose reply gives the
 * update's address; the update is then downloaded once and handed to the installer. Its virus list
 * update ends on the screen whatever the server answers, so that a second tap updates again.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {

    @Test
    public void appUpdateIsCheckedThenDownloadedOnceAndInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true);
        PreferenceStore.setAppUpdateUrl(""); // no update known yet (the store outlives earlier tests)
        AtomicInteger downloads = new AtomicInteger();
        HttpServer files = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        files.createContext("/AppUpdate.apk", exchange -> {
            downloads.incrementAndGet();
            byte[] apk = "PK update".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        files.start();
        String address = "http://localhost:" + files.getAddress().getPort() + "/AppUpdate.apk";
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.result(
                request.contains("<request action=\"37\">") ? "<appUpdateUrl>" + address + "</appUpdateUrl>" : ""))) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                    Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
            UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            screen.findViewById(R.id.update_app_button).performClick();

            Gateway.until(() -> new File(app.getFilesDir(), "AppUpdate.apk").exists() && shadowOf(app).peekNextStartedActivity() != null);
            Thread.sleep(500); // no further check or download follows
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(1, downloads.get());
            int checks = 0;
            for (String request : server.requests) {
                checks += request.contains("<request action=\"37\">") ? 1 : 0;
            }
            assertEquals(1, checks);
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
        } finally {
            files.stop(0);
        }
    }

    @Test
    public void virusListUpdateEndsOnTheScreenAfterAFaultAndAfterTheSignatures() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true);
        PreferenceStore.setVirusguardEnabled(true);
        AtomicInteger updates = new AtomicInteger();
        try (ManagementServer server = new ManagementServer(request -> !request.contains("<request action=\"12\">")
                ? ManagementServer.result("") : updates.incrementAndGet() == 1
                ? ManagementServer.fault(2, "Busy")
                : ManagementServer.result("<signatures>Test.Marker=4d41524b4552\n</signatures>"))) {
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                    Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
            UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            Button update = screen.findViewById(R.id.update_virus_list_button);
            String inProgress = app.getString(R.string.update_cancel);

            update.performClick();
            Gateway.until(() -> updates.get() == 1 && !inProgress.equals(update.getText().toString()));
            assertFalse(inProgress.equals(update.getText().toString())); // the fault ended it
            assertTrue(PreferenceStore.isProfileUpdateFailed()); // to be retried on reconnect

            update.performClick(); // ready again: a second update, not a cancel
            Gateway.until(() -> updates.get() == 2 && !inProgress.equals(update.getText().toString()));
            assertEquals(2, updates.get());
            assertFalse(PreferenceStore.isProfileUpdateFailed());
            assertTrue(PreferenceStore.hasVirusSignatures());
        }
    }
}
