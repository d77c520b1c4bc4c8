package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Job 16: the licence code entered on the register screen goes to the management server through
 * the service; a server that refuses it (as the licence stand-in here always does) leaves the app
 * unlicensed and the screen shows the server's reason.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Test
    public void refusedLicenceCodeIsReportedAndLeavesTheAppUnlicensed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(false); // not yet licensed (the store outlives earlier tests)
        List<String> requests = new ArrayList<>();
        HttpServer licensing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        licensing.createContext("/soap", exchange -> {
            requests.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            byte[] body = "<soap:Envelope><soap:Body><soap:Fault><faultcode>3</faultcode><faultstring>Licence code not valid</faultstring></soap:Fault></soap:Body></soap:Envelope>".getBytes("UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        licensing.start();
        PreferenceStore.setIpAddress("http://localhost:" + licensing.getAddress().getPort() + "/soap");
        try {
            RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                    service.onBind(new Intent()));
            SecurityRegisterActivity screen = Robolectric.buildActivity(SecurityRegisterActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            ((EditText) screen.findViewById(R.id.license_code)).setText("ABCD-1234");
            screen.findViewById(R.id.register).performClick();

            String refusal = String.format(app.getString(R.string.security_register_failed), "Licence code not valid");
            for (int i = 0; i < 250 && !refusal.equals(ShadowToast.getTextOfLatestToast()); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(refusal, ShadowToast.getTextOfLatestToast());
            String registration = null;
            for (String request : requests) { // the service's own reports may reach the server too
                if (request.contains("<request action=\"4\">")) {
                    registration = request;
                }
            }
            assertTrue(registration.contains("ABCD-1234"));
            assertFalse(PreferenceStore.isApplicationEnabled());
            assertFalse(screen.isFinishing());
        } finally {
            licensing.stop(0);
        }
    }
}
