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

import java.text.SimpleDateFormat;
import java.util.Calendar;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Job 16: the licence code entered on the register screen goes to the management server through
 * the service. A server that accepts it sends the device's settings, which license the app and turn
 * its features on; a server that refuses it leaves the app unlicensed, and the screen and the
 * registration home screen show the refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /** Registers the code on the register screen against the server; returns the screen. */
    private static SecurityRegisterActivity register(Application app, String code) throws Exception {
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(false); // not yet licensed (the store outlives earlier tests)
        RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                service.onBind(new Intent()));
        SecurityRegisterActivity screen = Robolectric.buildActivity(SecurityRegisterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.license_code)).setText(code);
        screen.findViewById(R.id.register).performClick();
        return screen;
    }

    /** The registration home screen opens with the server's fault code. */
    private static void assertRegistrationScreenShows(Application app, int faultCode) throws Exception {
        Intent[] opened = new Intent[1];
        Gateway.until(() -> {
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null && opened[0] == null;
                    next = shadowOf(app).getNextStartedActivity()) {
                if (next.getComponent().getClassName().equals(UnregisterHomeScreen.class.getName())) {
                    opened[0] = next;
                }
            }
            return opened[0] != null;
        });
        assertTrue(opened[0].getBooleanExtra("error", false));
        assertEquals(faultCode, opened[0].getIntExtra("faultcode", 0));
    }

    @Test
    public void refusedLicenceCodeIsReportedAndLeavesTheAppUnlicensed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (ManagementServer licensing = new ManagementServer(request -> ManagementServer.fault(3, "Licence code not valid"))) {
            SecurityRegisterActivity screen = register(app, "ABCD-1234");
            String refusal = String.format(app.getString(R.string.security_register_failed), "Licence code not valid");
            Gateway.until(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(refusal, ShadowToast.getTextOfLatestToast());
            assertTrue(licensing.request(4).contains("ABCD-1234"));
            assertFalse(PreferenceStore.isApplicationEnabled());
            assertRegistrationScreenShows(app, 3); // the registration home screen with the server's refusal
        }
    }

    @Test
    public void webRegistrationScreenOpensTheStoredRegistrationPage() {
        PreferenceStore.initialize(RuntimeEnvironment.getApplication());
        PreferenceStore.setWebRegistrationUrl("http://localhost/register");
        SecurityRegisterWebActivity screen = Robolectric.buildActivity(SecurityRegisterWebActivity.class).setup().get();
        assertEquals(android.view.View.VISIBLE, screen.findViewById(R.id.header_icon).getVisibility());
        assertEquals("http://localhost/register",
                shadowOf((android.webkit.WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl());
        PreferenceStore.setWebRegistrationUrl(""); // the store outlives this test
    }

    @Test
    public void acceptedLicenceCodeLicensesTheAppAndTurnsItsFeaturesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        String expiry = new SimpleDateFormat("yyMMdd").format(nextYear.getTime());
        try (ManagementServer licensing = new ManagementServer(request -> ManagementServer.result(
                request.contains("EFGH-5678") ? "<settings><lastServer>" + expiry + "</lastServer><autoStart>true</autoStart>"
                        + "<rootDetection>true</rootDetection><virusScan>true</virusScan><realm>dev-42</realm></settings>" : ""))) {
            register(app, "EFGH-5678");
            Gateway.until(() -> PreferenceStore.isApplicationEnabled());
            assertTrue(PreferenceStore.isApplicationEnabled());
            assertTrue(PreferenceStore.isVirusguardEnabled());
            assertTrue(PreferenceStore.isAntiTheftLockActive());
            assertEquals("dev-42", PreferenceStore.getDeviceUuid());
            PreferenceStore.setApplicationEnabled(false); // the store outlives this test
        }
    }
}
