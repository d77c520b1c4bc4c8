package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.ManagementServer;
import net.jalnero.junos.pulse.android.StoreProvider;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The licence code entered on the register screen goes to the management server through
 * the service. A server that accepts it sends the device's settings, which license the app and turn
 * its features on; a server that refuses it leaves the app unlicensed, and the screen and the
 * registration home screen show the refusal. With a phone number, the registration waits for the
 * server's SMS and the validation status screen follows it. The auto-registration's outcome and a
 * licence status that the server gives reach the screens that read them.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private RemoteService service;

    /** The background service, bound as the screens reach it. */
    private void bindService() {
        PreferenceStore.initialize(app);
        service = Robolectric.buildService(RemoteService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                service.onBind(new Intent()));
    }

    /** Opens the register screen on the code, not yet licensed; returns the screen. */
    private SecurityRegisterActivity open(String code) {
        bindService();
        PreferenceStore.setApplicationEnabled(false); // not yet licensed (the store outlives earlier tests)
        SecurityRegisterActivity screen = Robolectric.buildActivity(SecurityRegisterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) screen.findViewById(R.id.license_code)).setText(code);
        return screen;
    }

    /** Registers the code on the register screen against the server; returns the screen. */
    private SecurityRegisterActivity register(String code) {
        SecurityRegisterActivity screen = open(code);
        screen.findViewById(R.id.register).performClick();
        return screen;
    }

    /** Waits for the app to start what the test wants, passing over what else it starts (newest first). */
    private static Intent await(Supplier<Intent> started, Predicate<Intent> wanted, String what) throws Exception {
        Intent[] found = new Intent[1];
        Gateway.until(() -> {
            for (Intent next; found[0] == null && (next = started.get()) != null; ) {
                if (wanted.test(next)) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertTrue(what + " is not started", found[0] != null);
        return found[0];
    }

    /** The screen the app opens next; returns the intent it was opened with. */
    private Intent awaitOpened(Class<?> screen) throws Exception {
        return await(shadowOf(app)::getNextStartedActivity, next -> next.getComponent().getClassName().equals(screen.getName()),
                screen.getName());
    }

    /** The action the app starts the service with, delivered to the service as the system does. */
    private void deliverAction(int action) throws Exception {
        service.onStartCommand(await(shadowOf(app)::getNextStartedService, next -> next.getIntExtra("action", 0) == action,
                "action " + action), 0, 1);
    }

    /** The registration home screen opens with the server's fault code. */
    private Intent assertRegistrationScreenShows(int faultCode) throws Exception {
        Intent opened = awaitOpened(UnregisterHomeScreen.class);
        assertTrue(opened.getBooleanExtra("error", false));
        assertEquals(faultCode, opened.getIntExtra("errCode", 0));
        return opened;
    }

    private static Calendar nextYear() {
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);
        return nextYear;
    }

    /** The SMS store, holding the server's validation message. */
    public static class Sms extends StoreProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor rows = new MatrixCursor(new String[] {"body"});
            rows.addRow(new Object[] {"SMOBILE:validated"});
            return rows;
        }
    }

    /** The service opens the status screen again: the open one, on top, gets the intent (single top). */
    private void bringToFront(ActivityController<ValidationStatusActivity> status) throws Exception {
        status.pause().newIntent(awaitOpened(ValidationStatusActivity.class)).resume();
    }

    private static String stateText(ActivityController<ValidationStatusActivity> status) {
        return ((TextView) status.get().findViewById(R.id.state_text)).getText().toString();
    }

    /**
     * The code with a phone number: the server accepts the validation request and the status screen
     * waits for its SMS; the SMS arrives and the registration held for it goes out. Returns the
     * status screen, showing the registration under way.
     */
    private ActivityController<ValidationStatusActivity> validateThenRegister() throws Exception {
        SecurityRegisterActivity screen = open("VAL-2024");
        ((EditText) screen.findViewById(R.id.phone_number)).setText("415 555 0100");
        ((EditText) screen.findViewById(R.id.user_email)).setText("ada@example.com");
        ((EditText) screen.findViewById(R.id.user_password)).setText("engine");
        ((EditText) screen.findViewById(R.id.confirm_password)).setText("engine");
        screen.findViewById(R.id.register).performClick();
        ActivityController<ValidationStatusActivity> status = Robolectric.buildActivity(ValidationStatusActivity.class,
                awaitOpened(ValidationStatusActivity.class)).setup();
        assertEquals(app.getString(R.string.start_validation_success), stateText(status));

        Robolectric.setupContentProvider(Sms.class, "sms");
        service.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
        shadowOf(Looper.getMainLooper()).idle();
        deliverAction(DeviceUtils.SERVICE_ACTION_REGISTER);
        bringToFront(status);
        assertEquals(app.getString(R.string.register_phone), stateText(status));
        return status;
    }

    @After
    public void forgetTheRegistration() { // the store outlives each test
        SecurityRegisterActivity.sessionActive = false;
        PreferenceStore.setApplicationEnabled(false);
        PreferenceStore.setPhoneValidated(false);
        PreferenceStore.setEnablePhoneValidation(4);
        PreferenceStore.setMsgReplyErrorCode(0);
        PreferenceStore.setWebRegistrationUrl("");
        PreferenceStore.resetRegistration();
        PreferenceStore.clearAutoRegistrationUrl();
    }

    @Test
    public void registrationHeldForThePhoneValidationLicensesTheAppOnceTheSmsArrives() throws Exception {
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.result(request.contains("action=\"4\"")
                ? "<settings><lastServer>" + new SimpleDateFormat("yyMMdd").format(nextYear().getTime()) + "</lastServer></settings>" : ""))) {
            ActivityController<ValidationStatusActivity> status = validateThenRegister();
            Gateway.until(() -> PreferenceStore.getEnablePhoneValidation() == 4);
            bringToFront(status);

            assertTrue(status.get().isFinishing());
            assertTrue(PreferenceStore.isApplicationEnabled());
            String held = server.request(4);
            assertTrue(held, held.contains("VAL-2024") && held.contains("ada@example.com") && held.contains("engine"));
        }
    }

    @Test
    public void refusedHeldRegistrationShowsTheFaultCodeOnTheStatusScreen() throws Exception {
        try (ManagementServer server = new ManagementServer(request -> request.contains("action=\"4\"")
                ? ManagementServer.fault(21, "Licence code in use") : ManagementServer.result(""))) {
            ActivityController<ValidationStatusActivity> status = validateThenRegister();
            assertRegistrationScreenShows(21); // opened last, so found first
            bringToFront(status);

            assertEquals(app.getString(R.string.register_failed) + "\n21", stateText(status));
            assertFalse(PreferenceStore.isApplicationEnabled());
        }
    }

    @Test
    public void startUpEndsAValidationLeftWaiting() {
        bindService();
        PreferenceStore.setEnablePhoneValidation(0);
        service.onStartCommand(new Intent().putExtra("action", 41), 0, 1); // as the SD card receiver starts it
        ActivityController<ValidationStatusActivity> status = Robolectric.buildActivity(ValidationStatusActivity.class).setup();
        assertEquals(app.getString(R.string.start_validation_failure), stateText(status));
    }

    @Test
    public void autoRegistrationLeftPendingOpensItsWebPageFromTheSecurityTab() throws Exception {
        bindService();
        PreferenceStore.setExpirationDate(Calendar.getInstance()); // not licensed (the store outlives earlier tests)
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.fault(4, "Device not registered",
                "<autoRegistrationState>4</autoRegistrationState><webRegistrationUrl>http://localhost/register</webRegistrationUrl>"))) {
            // the auto-registration link
            Robolectric.buildActivity(LaunchActivity.class, new Intent().putExtra("autoRegister", true)
                    .putExtra("autoRegisterUrl", "http://localhost/autoreg").putExtra("token", "T-7")).setup();
            deliverAction(6);
            assertRegistrationScreenShows(4);

            assertTrue(server.request(6).contains("T-7"));
            assertEquals(4, PreferenceStore.getAutoRegistrationState());
            assertEquals(4, PreferenceStore.getMsgReplyErrorCode()); // the licence status, kept by the reset
            SecurityActivity home = Robolectric.buildActivity(SecurityActivity.class).setup().get();
            assertEquals(SecurityRegisterWebActivity.class.getName(),
                    shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void expiredLicenceStatusResetsTheAppAndShowsTheRegistrationExpired() throws Exception {
        PreferenceStore.initialize(app);
        PreferenceStore.setExpirationDate(nextYear()); // licensed, as a registration reply leaves it
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.fault(131, "Licence expired"))) {
            register("ABCD-1234");
            Intent opened = assertRegistrationScreenShows(131);

            assertTrue(DeviceUtils.checkLicense(app)); // expired: the reset moved the expiry into the past
            UnregisterHomeScreen screen = Robolectric.buildActivity(UnregisterHomeScreen.class, opened).setup().get();
            assertEquals(app.getString(R.string.registration_expired),
                    ((TextView) screen.findViewById(R.id.unregister_header)).getText().toString());
        }
    }

    @Test
    public void refusedLicenceCodeIsReportedAndLeavesTheAppUnlicensed() throws Exception {
        try (ManagementServer licensing = new ManagementServer(request -> ManagementServer.fault(3, "Licence code not valid"))) {
            register("ABCD-1234");
            String refusal = String.format(app.getString(R.string.security_register_failed), "Licence code not valid");
            Gateway.until(() -> refusal.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(refusal, ShadowToast.getTextOfLatestToast());
            assertTrue(licensing.request(4).contains("ABCD-1234"));
            assertFalse(PreferenceStore.isApplicationEnabled());
            assertRegistrationScreenShows(3); // the registration home screen with the server's refusal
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
    }

    @Test
    public void acceptedLicenceCodeLicensesTheAppAndTurnsItsFeaturesOn() throws Exception {
        String expiry = new SimpleDateFormat("yyMMdd").format(nextYear().getTime());
        try (ManagementServer licensing = new ManagementServer(request -> ManagementServer.result(
                request.contains("EFGH-5678") ? "<settings><lastServer>" + expiry + "</lastServer><autoStart>true</autoStart>"
                        + "<rootDetection>true</rootDetection><virusScan>true</virusScan><realm>dev-42</realm></settings>" : ""))) {
            register("EFGH-5678");
            String registered = app.getString(R.string.security_registered);
            Gateway.until(() -> registered.equals(ShadowToast.getTextOfLatestToast())); // the reply has reached the screen
            assertTrue(PreferenceStore.isApplicationEnabled());
            assertTrue(PreferenceStore.isVirusguardEnabled());
            assertTrue(PreferenceStore.isAntiTheftLockActive());
            assertEquals("dev-42", PreferenceStore.getDeviceUuid());
        }
    }
}
