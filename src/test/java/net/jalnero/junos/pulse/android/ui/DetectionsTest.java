package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.scan2.RuleRecord;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A file the scan found is listed, opened in detail and removed, and the list is then clean;
 * a remind-me-later period picked for a detection sets its reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectionsTest {

    /** A licensed device on which the file scan found the named file, stored the way the scan stores it. */
    private static File detected(Application app, String name) throws Exception {
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true); // licensed, as the registration reply leaves it
        File infected = new File(app.getCacheDir(), name);
        FileUtils.writeStringToFile(infected, "dex\n035\0MARKER", "US-ASCII");
        RuleRecord found = new RuleRecord();
        found.setMalwareId(infected.getCanonicalPath());
        found.setVersion("Test.Marker");
        List<RuleRecord> detections = new ArrayList<>();
        detections.add(found);
        ThreatDatabase.addVirusDetections2(app, detections);
        return infected;
    }

    @Test
    public void detectedFileIsListedOpenedAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File infected = detected(app, "classes.dex");

        ActivityController<DetectionsActivity> controller = Robolectric.buildActivity(DetectionsActivity.class).setup();
        DetectionsActivity screen = controller.get();
        ListView rows = (ListView) screen.findViewById(R.id.detections_list);
        shadowOf(rows).populateItems();
        View row = rows.getChildAt(0);
        assertEquals(infected.getName(), ((TextView) row.findViewById(R.id.results_app_name)).getText().toString());
        row.findViewById(R.id.detection_info_layout).performClick();

        Intent open = shadowOf(screen).getNextStartedActivity();
        DetectionDetailActivity detail = Robolectric.buildActivity(DetectionDetailActivity.class, open).setup().get();
        assertEquals(infected.getCanonicalPath(), ((TextView) detail.findViewById(R.id.detail_app_name)).getText().toString());
        Button remove = (Button) detail.findViewById(R.id.uninstall_button);
        assertEquals(detail.getString(R.string.remove), remove.getText().toString());
        remove.performClick();
        assertTrue(detail.isFinishing());
        assertFalse(infected.exists());

        controller.pause().resume();
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.device_clean_layout).getVisibility());
    }

    @Test
    public void infectedAppUninstalledFromItsSettingsIsMarkedRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File installed = detected(app, "com.example.bad-1"); // an installed app's folder, which a file delete leaves
        installed.delete();
        new File(installed, "base.apk").mkdirs();
        PackageInfo bad = new PackageInfo();
        bad.packageName = "com.example.bad";
        bad.applicationInfo = new ApplicationInfo();
        bad.applicationInfo.packageName = bad.packageName;
        bad.applicationInfo.sourceDir = installed.getCanonicalPath();
        shadowOf(app.getPackageManager()).installPackage(bad);

        DetectionDetailActivity detail = Robolectric.buildActivity(DetectionDetailActivity.class,
                new Intent(app, DetectionDetailActivity.class).putExtra("type", 1)
                        .putExtra("name", installed.getCanonicalPath())).setup().get();
        detail.findViewById(R.id.uninstall_button).performClick();
        Intent settings = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // the user uninstalls it there and comes back, which the settings screen reports as cancelled
        shadowOf(app.getPackageManager()).deletePackage(bad.packageName);
        shadowOf(detail).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(detail.isFinishing());
        assertEquals(0, ThreatDatabase.getVirusCount(app));
    }

    @Test
    public void remindMeLaterSetsTheReminder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File infected = detected(app, "later.dex");

        DetectionDetailActivity detail = Robolectric.buildActivity(DetectionDetailActivity.class,
                new Intent(app, DetectionDetailActivity.class).putExtra("type", 1)
                        .putExtra("name", infected.getCanonicalPath())).setup().get();
        detail.onRemindMeClicked(null);
        Intent ask = shadowOf(detail).getNextStartedActivityForResult().intent;
        PeriodicDialogActivity periods = Robolectric.buildActivity(PeriodicDialogActivity.class, ask).setup().get();
        RadioGroup choices = (RadioGroup) periods.findViewById(R.id.periodOptions);
        assertEquals(periods.periodValues.length, choices.getChildCount()); // a choice for each period
        choices.check(1); // in 6 hours
        periods.findViewById(R.id.ok).performClick();
        shadowOf(detail).receiveResult(ask, shadowOf(periods).getResultCode(), shadowOf(periods).getResultIntent());

        assertEquals(6, ThreatDatabase.getReminderHoursForPackage(app, infected.getCanonicalPath(), 1));
        assertTrue(ThreatDatabase.getReminderValue(app, infected.getCanonicalPath(), 1) > System.currentTimeMillis());
        ListView rows = (ListView) Robolectric.buildActivity(DetectionsActivity.class).setup().get().findViewById(R.id.detections_list);
        shadowOf(rows).populateItems();
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.results_remind_me_icon).getVisibility()); // its row shows it
    }
}
