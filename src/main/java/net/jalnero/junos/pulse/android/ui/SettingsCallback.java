/*
 * Feedback listener given to the service for a settings update. When the service reports that the
 * update has ended, it clears the activity's in-progress flag under updateLock. It shows a cancel
 * or failure toast when an update is due or the last update date is not zero days ago. It then
 * posts SettingsRefreshRunnable to the UI thread to refresh the screen.
 */
package net.jalnero.junos.pulse.android.ui;

import android.text.TextUtils;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.scan.ScanController;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Callback which is passed to the service to update user on 
 * progress.
 *
 */
class SettingsCallback extends net.jalnero.junos.pulse.android.aidl.FeedbackListenerStub {

    SettingsActivity activity;

    SettingsCallback(SettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFeedback(String error) {
        synchronized(activity.updateLock) {
            activity.updateInProgress = false; // the service reports the update's end
            // A stop request takes priority over an error message; with no stop request and a null
            // or empty error, no toast is shown.
            if (DeviceUtils.isUpdateDue(activity.getApplicationContext()) || DeviceUtils.daysSince(PreferenceStore.getLastUpdateDate()) != 0L) {
                if (ScanController.isStopRequested()) {
                    Toast.makeText(activity, activity.getString(R.string.update_settings_cancel_msg),
                            Toast.LENGTH_LONG).show();
                } else if (!TextUtils.isEmpty(error)) {
                    Toast.makeText(activity, activity.getString(R.string.update_failed_message,error),
                            Toast.LENGTH_LONG).show();
                }
            }
            // The refresh runs in every case, whether or not a toast was shown.
            activity.runOnUiThread(new SettingsRefreshRunnable(this));
        }
    }
}
