package net.jalnero.junos.pulse.android.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.admin.DeviceAdminReceiver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.List;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each receiver the manifest declares turns its system event into the service action its code names. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventTest {

    private Application app;

    @Before
    public void licensed() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true); // as the registration reply leaves it
    }

    private Intent send(Intent event) {
        app.sendBroadcast(event.setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    /**
     * Events with data (package:, file:) go to the receiver that the manifest's filter picks;
     * Robolectric registers manifest receivers by action alone, so the broadcast names it.
     */
    private Intent sendWithData(Intent event) {
        List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(event, 0);
        assertEquals(1, declared.size());
        return send(event.setClassName(app, declared.get(0).activityInfo.name));
    }

    /**
     * The alarm and retry receivers start the service from a thread of their own; services the
     * app starts meanwhile for its own work are passed over.
     */
    private Intent awaitAction(int action) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started == null) {
                Thread.sleep(20);
            } else if (started.getIntExtra("action", 0) == action) {
                assertEquals(RemoteService.class.getName(), started.getComponent().getClassName());
                return started;
            }
        }
        throw new AssertionError("no action " + action);
    }

    @Test
    public void batteryAirplaneAndPackageEvents() {
        assertEquals(42, send(new Intent(Intent.ACTION_BATTERY_LOW)).getIntExtra("action", 0));

        Intent timers = send(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
        assertTrue(timers.getBooleanExtra("scanTimer", false) && timers.getBooleanExtra("updateTimer", false)
                && timers.getBooleanExtra("gpsTimer", false) && timers.getBooleanExtra("malwareTimer", false));

        PackageInfo installed = new PackageInfo();
        installed.packageName = "org.example.game";
        installed.applicationInfo = new android.content.pm.ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        PreferenceStore.setScanFile(true);
        Intent scan = sendWithData(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.game")));
        assertEquals(14, scan.getIntExtra("action", 0));
        assertEquals("org.example.game", scan.getStringExtra("pkgName"));
        PreferenceStore.setScanFile(false);
        assertNull(sendWithData(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.game"))));

        // an unlicensed app leaves the battery alone
        PreferenceStore.setApplicationEnabled(false);
        assertNull(send(new Intent(Intent.ACTION_BATTERY_LOW)));
    }

    @Test
    public void sdCardMountedAtStartThenAgain() {
        PreferenceStore.setScanCard(true);
        Uri card = Uri.parse("file:///storage/card1");
        // the first mount right after boot resumes the start-up scans
        assertEquals(40, sendWithData(new Intent(Intent.ACTION_MEDIA_MOUNTED, card)).getIntExtra("action", 0));
        assertEquals(41, shadowOf(app).getNextStartedService().getIntExtra("action", 0));
        // the same card mounted again is scanned
        Intent scan = sendWithData(new Intent(Intent.ACTION_MEDIA_MOUNTED, card));
        assertEquals(1, scan.getIntExtra("action", 0));
        assertEquals("/storage/card1", scan.getStringExtra("scanPath"));
    }

    @Test
    public void alarmsAndAutoRegistrationRetry() throws InterruptedException {
        app.sendBroadcast(new Intent(app, PulseReceiver.class).setAction("ScanUpdate"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(awaitAction(53).getBooleanExtra("scanCheck", true));

        app.sendBroadcast(new Intent(app, AutoRegRetryReceiver.class).putExtra("scheduleTime", 1234L));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1234L, awaitAction(6).getLongExtra("scheduleTime", 0));
    }

    @Test
    public void outgoingCallsAreDroppedWhileVoiceIsDisabled() {
        String[] dialled = new String[1];
        BroadcastReceiver result = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dialled[0] = getResultData();
            }
        };
        Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).setPackage(app.getPackageName());
        app.sendOrderedBroadcast(call, null, result, null, Activity.RESULT_OK, "5551234", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5551234", dialled[0]);

        PreferenceStore.setVoiceDisabled(true);
        app.sendOrderedBroadcast(call, null, result, null, Activity.RESULT_OK, "5551234", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(dialled[0]);
    }

    @Test
    public void enablingTheDeviceAdminMarksComplianceAndPostsIt() throws InterruptedException {
        send(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals(1, PreferenceStore.getComplianceValue(1));
        awaitAction(48); // the policy compliance status goes to the server
    }
}
