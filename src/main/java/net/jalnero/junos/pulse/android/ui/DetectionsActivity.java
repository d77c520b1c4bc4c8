package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.jalnero.junos.pulse.android.aidl.FeedbackListener;
import net.jalnero.junos.pulse.android.aidl.PulseService;
import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.scan2.MalwareRule;
import net.jalnero.junos.pulse.android.scan2.RuleRecord;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.FooterItem;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The antivirus results: the detected apps and files, the progress of a running scan, a scan
 * button, and the rotating footer with the signature update state.
 */
public class DetectionsActivity extends RemoteServiceActivity implements View.OnClickListener {

    /** The progress of the scan shown, kept for redisplay. */
    Bundle savedScanState;
    TextView scanPercentageText;
    TextView scanCountText;
    TextView scanDescriptionText;
    ImageView updateIcon;
    TextView updateText;
    ProgressBar updateProgressBar;
    View settingsUpdateView;
    final Handler toastHandler = new Handler();
    final Runnable footerRunnable = new FooterRotator(this);
    FooterItem displayedItem;
    boolean updateClicked;
    /** The minimal UI offers an upgrade instead of a scan once a scan ends. */
    boolean minimalMode;
    /** This screen is the app's home screen. */
    boolean homeScreenMode;
    final List<DetectedAppInfo> detections = new ArrayList<DetectedAppInfo>();
    final Object updateLock = new Object();
    final FeedbackListener updateListener = new SettingsUpdateCallback(this);
    /** The security service, once bound. */
    PulseService scanService;

    private final ScanProgressHandler scanHandler = new ScanProgressHandler(this);
    private final DetectionReminderReceiver reminderReceiver = new DetectionReminderReceiver(this);
    private DetectionsAdapter adapter;
    private static final int SCAN_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detections);
        minimalMode = PreferenceStore.getUiMode() == 2;
        homeScreenMode = getResources().getBoolean(R.bool.detections_homescreen);
        scanPercentageText = (TextView) findViewById(R.id.scan_percentage);
        scanCountText = (TextView) findViewById(R.id.scan_count);
        scanDescriptionText = (TextView) findViewById(R.id.scan_description);
        settingsUpdateView = findViewById(R.id.settings_update);
        updateIcon = (ImageView) findViewById(R.id.update_virus_list_icon);
        updateText = (TextView) findViewById(R.id.update_virus_list_text);
        updateProgressBar = (ProgressBar) findViewById(R.id.virus_update_progress);
        adapter = new DetectionsAdapter(this);
        ((ListView) findViewById(R.id.detections_list)).setAdapter(adapter);
        // the scan popup says which scan: 1 the apps, 2 the whole device, 3 the SD card
        findViewById(R.id.scan_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(DetectionsActivity.this, ScanDialogActivity.class), SCAN_REQUEST);
            }
        });
        registerReceiver(reminderReceiver,
                new IntentFilter("net.jalnero.junos.pulse.android.DETECTIONREMINDERUPDATE"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != SCAN_REQUEST) {
            return;
        }
        if (resultCode == 1) {
            ScanManager.startAppScan(this, scanHandler, null);
            return;
        }
        String path = resultCode == 2 ? "/" : resultCode == 3
                ? (DeviceUtils.hasFiles("/mnt/extSdCard") ? "/mnt/extSdCard" : "/sdcard") : null;
        if (path != null && PreferenceStore.isScanWarning()) {
            // a file scan is warned of until the user dismisses the warning
            startActivity(new Intent(this, ScanDialogWarningActivity.class)
                    .putExtra(ScanDialogWarningActivity.EXTRA_PATH, path));
        } else if (path != null) {
            ScanManager.startFileScan(this, scanHandler, path);
        }
    }

    @Override
    protected void onServiceConnected() {
        scanService = controller;
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshDetectionsList(this);
        showNextFooterItem(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(reminderReceiver);
        toastHandler.removeCallbacks(footerRunnable);
        super.onDestroy();
    }

    /** A tap on a row's detail area opens its detail screen. */
    @Override
    public void onClick(View v) {
        int position = ((Integer) ((View) v.getParent()).getTag()).intValue();
        DetectedAppInfo info = detections.get(position);
        Intent detail = new Intent(this, DetectionDetailActivity.class);
        detail.putExtra("type", info.detectionType == -1 ? 1 : 0); // the detail's 1 is a file
        detail.putExtra("name", info.packageName);
        startActivity(detail);
    }

    /** Shows the counts of a progress bundle (apps and files scanned of their totals). */
    final void updateScanProgress(Bundle progress) {
        findViewById(R.id.scan_progress_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.device_clean_layout).setVisibility(View.GONE);
        int total = progress.getInt("appCount") + progress.getInt("fileCount");
        int done = progress.getInt("appsScanned") + progress.getInt("filesScanned");
        scanCountText.setText(done + "/" + total);
        scanPercentageText.setText((total > 0 ? done * 100 / total : 0) + "%");
        String current = progress.getString("currentFile");
        if (current != null && current.length() > 0) {
            scanDescriptionText.setText(current);
        }
    }

    final void showUpdateNotification() {
        NotificationHelper.sendDetectionsInfo(this);
    }

    final void showFooterToast() {
        toastHandler.removeCallbacks(footerRunnable);
        toastHandler.post(footerRunnable);
    }

    static void resetScanProgress(DetectionsActivity activity) {
        activity.savedScanState = null;
        activity.findViewById(R.id.scan_progress_layout).setVisibility(View.GONE);
        activity.scanPercentageText.setText("");
        activity.scanCountText.setText("");
        activity.scanDescriptionText.setText("");
    }

    static void resetUpdateProgress(DetectionsActivity activity) {
        activity.updateClicked = false;
    }

    static void showNextFooterItem(DetectionsActivity activity) {
        activity.showFooterToast();
    }

    static void handleUnknownMessage(DetectionsActivity activity) {
        FileLogger.logDebug("DetectionsActivity: unexpected scan message");
    }

    static void refreshDetections(DetectionsActivity activity) {
        refreshDetectionsList(activity);
    }

    static void access$3600(DetectionsActivity activity) {
        refreshDetectionsList(activity);
    }

    /**
     * Reads the stored detections again: the installed apps by what the scan found (0 blacklisted,
     * 1 spyware, 2 suspicious, the first that applies), each with its first rule's message, then
     * the files (-1).
     */
    static void refreshDetectionsList(DetectionsActivity activity) {
        activity.detections.clear();
        PackageManager pm = activity.getPackageManager();
        List<String> listed = new ArrayList<String>();
        for (int type = 0; type <= 2; type++) {
            Map<String, ?> apps = ThreatDatabase.getInstalledSpywareDetections(activity, type);
            for (String key : apps.keySet()) {
                String pkgName = key.substring(key.indexOf(':') + 1);
                if (listed.contains(pkgName)) {
                    continue;
                }
                listed.add(pkgName);
                List<?> rules = (List<?>) apps.get(key);
                String message = rules.isEmpty() ? "" : ((MalwareRule) rules.get(0)).getMessage();
                try {
                    ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
                    activity.detections.add(new DetectedAppInfo(pm.getApplicationIcon(info),
                            pm.getApplicationLabel(info).toString(), pkgName, message, type, -1));
                } catch (PackageManager.NameNotFoundException e) {
                    activity.detections.add(new DetectedAppInfo(null, pkgName, pkgName, message, type, -1));
                }
            }
        }
        for (Object record : ThreatDatabase.getVirusList(activity)) {
            RuleRecord file = (RuleRecord) record;
            activity.detections.add(new DetectedAppInfo(null, file.getMalwareId(), file.getMalwareId(),
                    file.getVersion(), -1, -1));
        }
        boolean clean = activity.detections.isEmpty();
        activity.findViewById(R.id.device_clean_layout).setVisibility(clean ? View.VISIBLE : View.GONE);
        activity.findViewById(R.id.detections_list).setVisibility(clean ? View.GONE : View.VISIBLE);
        if (activity.adapter != null) {
            activity.adapter.notifyDataSetChanged();
        }
    }
}
