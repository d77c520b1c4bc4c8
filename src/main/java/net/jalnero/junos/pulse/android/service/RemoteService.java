package net.jalnero.junos.pulse.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import java.io.File;

import net.jalnero.junos.pulse.android.aidl.BRListener;
import net.jalnero.junos.pulse.android.aidl.FeedbackListener;
import net.jalnero.junos.pulse.android.aidl.ScanListener;
import net.jalnero.junos.pulse.android.http.SoapClient;
import net.jalnero.junos.pulse.android.receiver.PulseReceiver;
import net.jalnero.junos.pulse.android.scan.ScanController;
import net.jalnero.junos.pulse.android.scan.ScanManager;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.ui.LogsActivity;
import net.jalnero.junos.pulse.android.ui.ValidationStatusActivity;
import net.jalnero.junos.pulse.android.urlfilter.UrlLogOpenHelper;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.EncryptedPreferences;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.TimeoutTimer;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * The background security service. Screens bind it (RemoteServiceStub); the system, the
 * receivers and the alarms start it with an int extra "action", which runAction dispatches: scans,
 * location, and the management server's operations (SoapClient, whose result comes back to
 * ServiceMessageHandler under the same number); the extra "wipe" wipes the device. It stops itself
 * once idle for the timer's span.
 */
public class RemoteService extends Service {

    /** Held while a result is handed to the listener lists. */
    static final Object lock = new Object();

    /** Set once the storage encryption policy was enforced in this process. */
    static boolean encryptionEnforced = false;

    private static RemoteService instance = null;

    final RemoteCallbackList<ScanListener> scanListeners = new RemoteCallbackList<ScanListener>();
    final RemoteCallbackList<FeedbackListener> feedbackListeners = new RemoteCallbackList<FeedbackListener>();
    /**
     * The registration and profile-update callers hear the server results that the handler sends
     * to the feedback listeners.
     */
    final RemoteCallbackList<FeedbackListener> registrationListeners = feedbackListeners;
    final RemoteCallbackList<FeedbackListener> profileFeedbackListeners = feedbackListeners;
    final RemoteCallbackList<BRListener> backupListeners = new RemoteCallbackList<BRListener>();
    final RemoteCallbackList<BRListener> restoreListeners = new RemoteCallbackList<BRListener>();
    /** The import (restore) and export (backup) callers hear the restore and backup progress. */
    final RemoteCallbackList<BRListener> importListeners = restoreListeners;
    final RemoteCallbackList<BRListener> exportListeners = backupListeners;

    /** Results of the service's work, on the main thread. */
    ServiceMessageHandler handler;
    /** The handler the profile update reports to; set once the services are up. */
    Handler q;
    /** Runs the SIM polling. */
    Handler pollHandler;
    /** Stops the idle service. */
    TimeoutTimer timer;

    private RemoteServiceStub binder;
    private AutoRegScheduler autoRegScheduler;
    private ConnectivityReceiver connectivityReceiver;
    private ScreenStateReceiver screenStateReceiver;
    private TimeChangeReceiver timeChangeReceiver;
    private VpnStateReceiver vpnStateReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        PreferenceStore.initialize(getApplicationContext());
        handler = new ServiceMessageHandler(this, getMainLooper());
        pollHandler = new Handler(getMainLooper());
        timer = new TimeoutTimer() {
            @Override
            public void onTick() {
            }

            @Override
            public void onExpired() {
                stopSelf();
            }
        };
        binder = new RemoteServiceStub(this);
        autoRegScheduler = new AutoRegScheduler(this, (byte) 0);
        new Thread(new AppStartRunnable(this), "App Start").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        timer.start();
        if (intent == null) {
            return START_STICKY;
        }
        if (intent.hasExtra("name")) {
            reportDetection(intent.getStringExtra("name"), intent.getIntExtra("type", 0));
        }
        if (intent.getBooleanExtra("scanTimer", false)) {
            scheduleScan();
        }
        if (intent.getBooleanExtra("updateTimer", false)) {
            scheduleAutoUpdate();
        }
        if (intent.getBooleanExtra("malwareTimer", false)) {
            scheduleMalwareUpdate();
        }
        if (intent.getBooleanExtra("gpsTimer", false)) {
            schedule("GPSUpdate", (int) PreferenceStore.getGpsPeriod());
        }
        if (intent.getBooleanExtra("urlReportTimer", false)) {
            // the reporting interval of the URL filter policy, in hours
            schedule("reportURLUpdate", new EncryptedPreferences(this,
                    getSharedPreferences("urlPolicy", 0)).getInt("reporting", 0));
        }
        if (intent.getBooleanExtra("wipe", false)) {
            new Thread(new WipeRunnable(this), "Wipe").start();
        }
        if (intent.hasExtra("action")) {
            runAction(intent.getIntExtra("action", 0), intent.getExtras());
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            unregisterReceiver(screenStateReceiver);
            unregisterReceiver(timeChangeReceiver);
            unregisterReceiver(vpnStateReceiver);
            connectivityReceiver = null;
        }
        pollHandler.removeCallbacksAndMessages(null);
        timer.cancel();
        instance = null;
        super.onDestroy();
    }

    /** Stops the running service, if any. */
    public static void stop() {
        RemoteService service = instance;
        if (service != null) {
            service.stopSelf();
        }
    }

    /** Schedules the next auto-registration attempt, where one is due. */
    static void startAutoRegistration(RemoteService service) {
        service.autoRegScheduler.schedule();
    }

    final void runAction(int action) {
        runAction(action, null);
    }

    /**
     * Runs one action. Those that are the device's own work run here; every other number is the
     * management server's operation of that number.
     */
    final void runAction(int action, Bundle extras) {
        FileLogger.logDebug("RemoteService action " + action);
        switch (action) {
            case 1:
                scanPath(extras != null ? extras.getString("scanPath") : null);
                break;
            case 6:
                long scheduleTime = extras != null ? extras.getLong("scheduleTime", 0) : 0;
                if (autoRegScheduler.shouldSendServerCommand(scheduleTime)) {
                    // the address and token that the auto-registration link gave
                    Bundle registration = new Bundle();
                    registration.putString("url", PreferenceStore.getAutoRegistrationUrl());
                    registration.putString("token", PreferenceStore.getAutoRegistrationToken());
                    runSoapRequest(6, registration); // the scheduler hears when its reply is in
                } else {
                    autoRegScheduler.resetScheduled();
                }
                break;
            case 4:
            case 5:
                // the registration held while the phone number was validated, with what was stored for it
                Bundle held = new Bundle();
                if (action == 4) {
                    held.putString("license", PreferenceStore.getStoredCode());
                    held.putString("user", PreferenceStore.getStoredUser());
                    held.putString("pass", PreferenceStore.getStoredOrigPassword());
                } else {
                    held.putString("url", PreferenceStore.getIpAddress());
                    held.putString("saml", PreferenceStore.getSamlRegistration());
                    held.putString("registrationId", PreferenceStore.getRegId());
                }
                showValidationStatus();
                runSoapRequest(action, held);
                break;
            case 14:
                scanProhibitedApps(extras != null && extras.getString("pkgName") != null
                        ? extras.getString("pkgName") : "");
                break;
            case 25:
                LocationHelper.requestLocation(this, handler);
                break;
            case 40:
                scanPath(DeviceUtils.hasFiles("/mnt/extSdCard") ? "/mnt/extSdCard" : "/sdcard");
                break;
            case 41:
                new AutoRegistrationRunnable(this).run();
                break;
            case 45:
                startEnforcerMessages();
                scheduleScan();
                scheduleAutoUpdate();
                scheduleMalwareUpdate();
                break;
            case 53:
                if (extras != null && extras.getBoolean("scanCheck")) {
                    // the charger came or went: an overdue scan runs once the device charges
                    if (extras.getBoolean("charging") && DeviceUtils.isPeriodicScanDue()) {
                        scanPath("/");
                    }
                } else if (!PreferenceStore.isScanOnCharging() || DeviceUtils.isPowerConnected(this)) {
                    scanPath("/"); // the scheduled scan
                } else {
                    NotificationHelper.addPulseNotification(this, 11, 0); // overdue until it charges
                }
                break;
            case 12:
                runProfileUpdate();
                break;
            case 10:
                // the fixes that the location request saved, "latitude;longitude;provider;time" each
                StringBuilder fixes = new StringBuilder();
                for (File fix : DeviceUtils.listGpsFiles(this)) {
                    fixes.append(DeviceUtils.readFileText(fix)).append('\n');
                }
                runSoapRequest(10, "location", fixes.toString());
                break;
            case 47:
                // the URL filter's decisions, "url;action;categories;time" each
                runSoapRequest(47, "urlLog", urlLog());
                break;
            case 22:
                // the logs that the logs screen exported
                runSoapRequest(22, "logs", DeviceUtils.readFileText(new File(new File(Environment.getExternalStorageDirectory(),
                        getString(R.string.app_name)), LogsActivity.DB_LOG_FILE)));
                break;
            case 15:
                // the backup that the backup task wrote
                runSoapRequest(15, "backupFile", DeviceUtils.readFileText(getFileStreamPath(DeviceUtils.BACKUP_FILE)));
                break;
            default:
                runSoapRequest(action);
                break;
        }
    }

    private String urlLog() {
        StringBuilder log = new StringBuilder();
        SQLiteDatabase db = UrlLogOpenHelper.openReadableDatabase(this);
        if (db != null) {
            Cursor rows = db.query("urlHistory", new String[] {"urlName", "actionCode", "categories", "time"},
                    null, null, null, null, "_id");
            while (rows.moveToNext()) {
                log.append(rows.getString(0)).append(';').append(rows.getInt(1)).append(';')
                        .append(rows.getString(2)).append(';').append(rows.getLong(3)).append('\n');
            }
            rows.close();
            db.close();
        }
        return log.toString();
    }

    /** Starts the action that the bundle's "action" names. */
    final void runAction(Bundle params) {
        runAction(params.getInt("action"), params);
    }

    /** Runs the management server's operation; its result comes back to the handler. */
    final void runSoapRequest(int action) {
        runSoapRequest(action, null);
    }

    final void runSoapRequest(int action, Bundle params) {
        new Thread(new SoapClient(this, handler, action, params), "SOAP " + action).start();
    }

    /** The operation with its one parameter. */
    private void runSoapRequest(int action, String name, String value) {
        Bundle params = new Bundle();
        params.putString(name, value);
        runSoapRequest(action, params);
    }

    /** Scans the file or folder, when the virus guard is on. */
    final void scanPath(String path) {
        if (path != null && PreferenceStore.isVirusguardEnabled()) {
            ScanManager.startFileScan(this, handler, path);
        }
    }

    /** Scans the named package, or all installed apps for an empty name. */
    final void scanProhibitedApps(String packageName) {
        ScanManager.startAppScan(this, handler, packageName.length() == 0 ? null : packageName);
    }

    /** A detection the scan could not remove: the detections notification is brought up to date. */
    final void reportDetection(String name, int type) {
        FileLogger.logDebug("Detection " + name + " type " + type);
        NotificationHelper.sendDetectionsInfo(this);
    }

    /** Reports every stored detection again. */
    final void reportDetections() {
        new Thread(new AppScanRunnable(this), "Report Detections").start();
    }

    final void scheduleScan() {
        schedule("ScanUpdate", PreferenceStore.getScanPeriod());
    }

    final void scheduleAutoUpdate() {
        schedule("AutoUpdate", PreferenceStore.getAutoUpdatePeriod());
    }

    final void scheduleMalwareUpdate() {
        schedule("MalwareUpdate", PreferenceStore.getMalwarePeriod());
    }

    /** Repeats the receiver's action every period (hours); a period of 0 cancels it. */
    private void schedule(String action, int hours) {
        Intent intent = new Intent(this, PulseReceiver.class);
        intent.setAction(action);
        PendingIntent pending = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarms.cancel(pending);
        if (hours > 0) {
            long period = hours * 60L * 60L * 1000L;
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period, pending);
        }
    }

    /** Registers the receivers that live as long as the service, and hands out the handler. */
    final void initServices() {
        q = handler;
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(this);
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            screenStateReceiver = new ScreenStateReceiver(this);
            IntentFilter screen = new IntentFilter(Intent.ACTION_USER_PRESENT);
            screen.addAction(Intent.ACTION_SCREEN_ON);
            registerReceiver(screenStateReceiver, screen);
            timeChangeReceiver = new TimeChangeReceiver(this);
            registerReceiver(timeChangeReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
            vpnStateReceiver = new VpnStateReceiver(this);
            registerReceiver(vpnStateReceiver, new IntentFilter(getString(R.string.vpn_action_name)));
        }
    }

    /** Reports the SIM to the server where the policy asks for it. */
    final void onSimInfoAvailable() {
        if (PreferenceStore.isUpdateSim()) {
            runSoapRequest(DeviceUtils.SERVICE_ACTION_UPDATE_SIM);
        }
    }

    final void updateDeviceInfo() {
        PreferenceStore.refreshDeviceName();
    }

    /** Polls the SIM until its details can be read. */
    final void startSimPolling() {
        pollHandler.postDelayed(new SimInfoPollRunnable(this), 5000L);
    }

    final void stopSimPolling() {
        pollHandler.removeCallbacksAndMessages(null);
    }

    final void prepareRegistration() {
        PreferenceStore.initialize(getApplicationContext());
    }

    final void restartRegistration() {
        autoRegScheduler.resetScheduled();
    }

    final void resumeStartup() {
        autoRegScheduler.schedule();
    }

    /** Enforces the storage encryption policy off the main thread. */
    final void startEnforcerMessages() {
        new Thread(new StorageEncryptionRunnable(this), "Storage Encryption").start();
    }

    static void markEncryptionEnforced() {
        encryptionEnforced = true;
    }

    /** Tells the server the compliance values once the encryption state is known. */
    final void reportCompliance() {
        if (PreferenceStore.getComplianceParameterBits() != 0) {
            runSoapRequest(58);
        }
    }

    /** Brings the validation status screen up to date with the stored state (at 4 it closes). */
    final void showValidationStatus() {
        startActivity(new Intent(this, ValidationStatusActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /** Keeps the service up while a validation is answered. */
    final void keepAlive() {
        timer.start();
    }

    final void runProfileUpdate() {
        ScanController.startProfileUpdate(this, q != null ? q : handler);
    }

    /** Brings the detection state and its notification up to date. */
    final void refreshThreats() {
        ThreatDatabase.updateInstalledSpywareState(this);
        NotificationHelper.sendDetectionsInfo(this);
    }

    /** Scans the apps on a thread with a looper, fast after a registration. */
    final void scanAfterRegistration(boolean fast) {
        if (fast || getResources().getBoolean(R.bool.fast_post_registration_scan)) {
            scanProhibitedApps("");
        }
    }
}
