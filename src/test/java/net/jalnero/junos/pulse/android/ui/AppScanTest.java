package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.scan2.MalwareRule;
import net.jalnero.junos.pulse.android.scan2.RuleDatabase;
import net.jalnero.junos.pulse.android.scan2.VirusDatabaseHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 18 and 20: the detections screen's scan popup starts an app scan of two installed apps (built
 * with aapt) against the permission rules; each app keeps the rules its own manifest matched, a
 * second scan leaves one record per app, and the list and detail name what the scan found.
 */
@RunWith(RobolectricTestRunner.class)
public class AppScanTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** Builds and installs an app whose manifest asks for the permission. */
    private void install(Application app, String pkg, String permission) throws Exception {
        File manifest = new File(dir.newFolder(pkg), "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\"><uses-permission android:name=\"" + permission + "\"/>"
                + "<application android:label=\"" + pkg + "\"/></manifest>").getBytes(StandardCharsets.UTF_8));
        // the scan takes only apps installed where the device keeps them
        File apk = new File("/data/app", pkg + ".apk");
        apk.getParentFile().mkdirs();
        apk.deleteOnExit();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
        assertEquals(0, aapt.waitFor());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static void rule(SQLiteDatabase db, String id, String permission, String scores) {
        ContentValues values = new ContentValues();
        values.put("malwareId", id);
        values.put("type", 1);
        values.put("expression", "//uses-permission[@name='" + permission + "']");
        values.put("scores", scores);
        db.insert("rules", null, values);
    }

    private static List<String> rulesOf(Application app, String pkg) {
        List<String> ids = new ArrayList<>();
        for (MalwareRule rule : RuleDatabase.getRulesForPackage(app, pkg)) {
            ids.add(rule.getMalwareId());
        }
        return ids;
    }

    /** Picks the scan popup's choice on the detections screen. */
    private static void choose(DetectionsActivity screen, int choiceId) {
        screen.findViewById(R.id.scan_button).performClick();
        Intent popup = shadowOf(screen).getNextStartedActivityForResult().intent;
        ScanDialogActivity choice = Robolectric.buildActivity(ScanDialogActivity.class, popup).setup().get();
        choice.findViewById(choiceId).performClick();
        shadowOf(screen).receiveResult(popup, shadowOf(choice).getResultCode(), shadowOf(choice).getResultIntent());
    }

    private static void scanFromTheScreen(DetectionsActivity screen) throws Exception {
        choose(screen, R.id.app_scan_layout);
        Gateway.until(() -> !ScanManager.isRunning());
    }

    @Test
    public void appScanFromThePopupKeepsEachAppsOwnRules() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true);
        PreferenceStore.setVirusguardEnabled(true);
        install(app, "com.example.sms", "android.permission.READ_SMS");
        install(app, "com.example.web", "android.permission.INTERNET");
        SQLiteDatabase db = VirusDatabaseHelper.openWritableDatabase(app);
        rule(db, "reads-sms", "android.permission.READ_SMS", "1:2:1.0");
        rule(db, "uses-network", "android.permission.INTERNET", "2:2:1.0");
        db.close();
        RuleDatabase.loadRules(app);
        // the signature file that an update leaves
        Files.write(new File(app.getFilesDir(), "db.txt").toPath(), "Test.Marker=4d41524b4552\n".getBytes(StandardCharsets.US_ASCII));

        DetectionsActivity screen = Robolectric.buildActivity(DetectionsActivity.class).setup().get();
        scanFromTheScreen(screen);
        scanFromTheScreen(screen);

        assertEquals(List.of("reads-sms"), rulesOf(app, "com.example.sms"));
        assertEquals(List.of("uses-network"), rulesOf(app, "com.example.web"));
        SQLiteDatabase read = VirusDatabaseHelper.openReadableDatabase(app);
        assertEquals(2, android.database.DatabaseUtils.queryNumEntries(read, "spyware"));
        read.close();

        // the list and the detail name what the scan found: a suspicious app and a blacklisted one
        DetectionsActivity list = Robolectric.buildActivity(DetectionsActivity.class).setup().get();
        assertEquals(List.of(app.getString(R.string.vg_suspicious_apps_found), app.getString(R.string.vg_suspicious_apps)),
                labelsOf(list, "com.example.sms"));
        assertEquals(List.of(app.getString(R.string.vg_blacklisted_apps_found), app.getString(R.string.vg_blacklisted_apps)),
                labelsOf(list, "com.example.web"));

        // the popup's device scan is warned of first, until the warning is dismissed
        choose(list, R.id.full_scan_layout);
        Intent warning = shadowOf(list).getNextStartedActivity();
        assertEquals(ScanDialogWarningActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals("/", warning.getStringExtra(ScanDialogWarningActivity.EXTRA_PATH));
    }

    /** The app's row label on the detections list and the label of the detail its row opens. */
    private static List<String> labelsOf(DetectionsActivity list, String pkg) {
        ListView rows = (ListView) list.findViewById(R.id.detections_list);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (((DetectedAppInfo) rows.getAdapter().getItem(i)).packageName.equals(pkg)) {
                View row = rows.getAdapter().getView(i, null, rows);
                row.findViewById(R.id.detection_info_layout).performClick();
                DetectionDetailActivity detail = Robolectric.buildActivity(DetectionDetailActivity.class,
                        shadowOf(list).getNextStartedActivity()).setup().get();
                return List.of(((TextView) row.findViewById(R.id.results_app_type)).getText().toString(),
                        ((TextView) detail.findViewById(R.id.detail_app_type)).getText().toString());
            }
        }
        return null;
    }
}
