package net.jalnero.junos.pulse.android.urlfilter;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * Hosts the URL filter: while filtering is on, every url the browser opens is handed to the
 * dispatcher, which checks it against the stored "urlPolicy" and redirects blocked ones.
 * "urlEnabled" turns the filter on or off; "refreshData" reloads the policy.
 */
public class URLFilterService extends Service {

    private UrlPolicyDecider decider;

    private UrlChecker checker;

    @Override
    public void onCreate() {
        super.onCreate();
        decider = new UrlPolicyDecider(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean enabled = intent != null
                ? intent.getBooleanExtra("urlEnabled", false)
                : PreferenceStore.isAntiTheftUrlActive() && PreferenceStore.isUrlEnabled();
        if (intent != null && intent.getBooleanExtra("refreshData", false)) {
            decider.reset();
        }
        if (enabled && checker == null) {
            FileLogger.logDebug("URL filter on");
            checker = new BrowserUrlChecker(this);
            checker.addListener(new UrlCheckDispatcher(decider, this));
            checker.start();
        } else if (!enabled) {
            FileLogger.logDebug("URL filter off");
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (checker != null) {
            checker.cancel();
            checker = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
