package net.jalnero.junos.pulse.android.ui;

import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.aidl.FeedbackListenerStub;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Ends a settings update. Under the activity's updateLock, it resets progress, may toast the text
 * as a failure, unregisters the activity's updateListener and posts UpdateFinishedRunnable to the
 * UI thread.
 */
final class SettingsUpdateCallback extends FeedbackListenerStub {
	final DetectionsActivity activity;


	SettingsUpdateCallback(DetectionsActivity activity) {
		this.activity = activity;
	}


	@Override
	public final void onFeedback(String text) {
		synchronized (activity.updateLock) {
			DetectionsActivity.resetUpdateProgress(activity);
			
            // A toast appears if an update is still due, or if the minutes since the last update
            // are non-zero and the text is non-empty. For example, non-empty text 0 minutes after
            // the last update, with no update due, shows nothing.
            if (DeviceUtils.isUpdateDue(activity.getApplicationContext()) || 
                (DeviceUtils.minutesSince(PreferenceStore.getLastUpdateDate()) != 0 && !TextUtils.isEmpty(text)))
            {
            	Toast.makeText(activity, activity.getString(R.string.update_failed_message, text),
                        Toast.LENGTH_LONG).show();
            }

			try {
				activity.scanService.unregisterFeedbackListener(activity.updateListener);
			} catch (RemoteException e) {
				FileLogger.logDebugWithThrowable("Error unregistering SettingsListener", e);
			}
			
			activity.runOnUiThread(new UpdateFinishedRunnable(this));
		}
	}

}
