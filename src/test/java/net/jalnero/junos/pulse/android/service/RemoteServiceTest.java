package net.jalnero.junos.pulse.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

import net.jalnero.junos.pulse.android.scan.ScanController;
import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.scan.storage.StorageScanner;
import net.jalnero.junos.pulse.android.scan2.RuleRecord;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.ManagementServer;
import net.jalnero.junos.pulse.android.aidl.PulseService;
import net.jalnero.junos.pulse.android.scan2.RuleDatabase;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** System events reach the background service as actions, and the service runs them. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    @Test
    public void chargerAsksForTheOverdueScanOnlyWithTheVirusGuard() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setVirusguardEnabled(false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceStore.setVirusguardEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RemoteService.class.getName(), started.getComponent().getClassName());
        assertEquals(53, started.getIntExtra("action", 0));
        assertTrue(started.getBooleanExtra("charging", false));

        // the charger's going with no scan due starts none
        PreferenceStore.setScanOnCharging(false);
        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Robolectric.buildService(RemoteService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertFalse(ScanManager.isRunning());
    }

    @Test
    public void settingsScreenChangesAScanSettingThroughTheBinder() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setScanFile(false);
        RemoteService service = Robolectric.buildService(RemoteService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, RemoteService.class), service.onBind(new Intent()));
        android.app.Activity screen = Robolectric.buildActivity(
                net.jalnero.junos.pulse.android.ui.SecuritySettingsActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.widget.CheckBox appScan = (android.widget.CheckBox) screen.findViewById(
                net.jalnero.junos.pulse_samsung_newsig.android.R.id.settings_app_scan_check);
        appScan.performClick();
        assertEquals(appScan.isChecked(), PreferenceStore.isScanFile());
        assertTrue(PreferenceStore.isScanFile());
    }

    @Test
    public void scanTimerSchedulesTheScanEveryPeriod() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setScanPeriod(24);
        Robolectric.buildService(RemoteService.class, new Intent().putExtra("scanTimer", true))
                .create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        assertEquals(24 * 60 * 60 * 1000L, shadowOf(alarms).getNextScheduledAlarm().interval);

        PreferenceStore.setScanPeriod(0);
        Robolectric.buildService(RemoteService.class, new Intent().putExtra("scanTimer", true))
                .create().startCommand(0, 2);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void signatureUpdateThenTheScanActionFindsTheNewSignature() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true); // licensed, as the registration reply leaves it
        PreferenceStore.setVirusguardEnabled(true);
        // the virus list update (the update screen's) brings the signatures, a rule and their version;
        // the service's other reports get an empty reply
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.result(
                !request.contains("<request action=\"12\">") ? ""
                : "<signatures>Test.Marker=4d41524b4552*2d54455354\nTest.Tail=5441494c\n</signatures><signatureVersion>2026.12.1</signatureVersion>"
                + "<rules><rule malwareId=\"reads-sms\" type=\"1\" scores=\"1:2:1.0\" stop=\"0\">"
                + "//uses-permission[@name=&quot;android.permission.READ_SMS&quot;]</rule></rules>"))) {
            ((PulseService) Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()))
                    .startSignatureUpdate(null);
            // the update's thread ends once the reply is stored
            Gateway.until(() -> !ScanController.isRunning());
        }
        assertEquals("2026.12.1", PreferenceStore.getVgDbVersion());
        assertTrue(DeviceUtils.minutesSince(PreferenceStore.getLastUpdateDate()) == 0);
        assertEquals(1, RuleDatabase.getRulesByType(1).size());
        File sample = new File(app.getCacheDir(), "classes.dex");
        FileUtils.writeStringToFile(sample, "dex\n035\0xxMARKERyy-TESTzz", "US-ASCII");

        scan(sample);
        List found = ThreatDatabase.getVirusList(app);
        assertEquals(1, found.size());
        assertEquals(sample.getCanonicalPath(), ((RuleRecord) found.get(0)).getMalwareId());
        assertEquals("Test.Marker", ((RuleRecord) found.get(0)).getVersion());

        // a file that ends with a signature
        File tail = new File(app.getCacheDir(), "tail.dex");
        FileUtils.writeStringToFile(tail, "dex\n035\0xxTAIL", "US-ASCII");
        scan(tail);
        assertEquals(2, ThreatDatabase.getVirusList(app).size());

        // a card whose folder links to another tree that links back to it: the scan finds the file
        // there, and counts it once
        File card = new File(app.getCacheDir(), "card");
        File other = new File(app.getCacheDir(), "other");
        new File(card, "photos").mkdirs();
        other.mkdirs();
        Files.createSymbolicLink(new File(card, "photos/other").toPath(), other.toPath());
        Files.createSymbolicLink(new File(other, "photos").toPath(), new File(card, "photos").toPath());
        FileUtils.writeStringToFile(new File(other, "found.dex"), "dex\n035\0xxTAIL", "US-ASCII");
        scan(card);
        assertEquals(3, ThreatDatabase.getVirusList(app).size());
        assertEquals(1, StorageScanner.scanPath(card.getPath()));
    }

    @Test
    public void locationAskedForOverTheBinderIsSentToTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PulseService service = (PulseService) Robolectric.buildService(RemoteService.class).create().get()
                .onBind(new Intent());
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.result(""))) {
            // another app's call arrives on a binder thread, which has no looper
            Thread caller = new Thread(() -> {
                try {
                    service.disconnect();
                } catch (android.os.RemoteException e) {
                    throw new IllegalStateException(e);
                }
            });
            caller.start();
            caller.join();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(51.5);
            fix.setLongitude(-0.12);
            fix.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(fix);
            Gateway.until(() -> server.request(10) != null);
            assertTrue(server.request(10), server.request(10).contains("51.5;-0.12;gps"));
        }
    }

    /** Scans the file as the SD card receiver asks for it, and waits for the scan to end. */
    private static void scan(File file) throws InterruptedException {
        Robolectric.buildService(RemoteService.class,
                new Intent().putExtra("action", 1).putExtra("scanPath", file.getPath())).create().startCommand(0, 1);
        for (int i = 0; i < 200 && ScanManager.isRunning(); i++) {
            Thread.sleep(50);
        }
    }
}
