/*
 * Feedback listener that UpdateActivity's update service calls with a status string. Under the
 * activity's state lock, it clears the in-progress flag, may show a cancel or failure toast, and
 * always posts UpdateStatusRunnable to the UI thread.
 */
package net.jalnero.junos.pulse.android.ui;

import android.text.TextUtils;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.aidl.FeedbackListenerStub;
import net.jalnero.junos.pulse.android.scan.ScanController;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class UpdateStatusCallback extends FeedbackListenerStub {
    final UpdateActivity activity;

    UpdateStatusCallback(UpdateActivity updateActivity) {
        this.activity = updateActivity;
    }

    @Override
    public final void onFeedback(String status) {
        synchronized (this.activity.stateLock) {
        	  this.activity.virusUpdateInProgress = false; // the service reports the update's end
            // Toasts are considered only when an update is due or minutesSince for the stored last
            // update date is non-zero.
            if (DeviceUtils.isUpdateDue(this.activity.getApplicationContext())
            		|| DeviceUtils.minutesSince(PreferenceStore.getLastUpdateDate()) != 0) {
	            if (ScanController.isStopRequested()) {
	            	Toast.makeText(this.activity, this.activity.getString(R.string.update_settings_cancel_msg), Toast.LENGTH_LONG).show();
	            } else {
		            // A stop request takes precedence. Otherwise, a non-empty status is treated as
		            // an error text: it is flagged on the activity's intent as error=true and
		            // shown in the toast. An empty status shows nothing.
		            if (!TextUtils.isEmpty(status)) {
		            	this.activity.getIntent().putExtra("error", true);
		                Toast.makeText(this.activity, this.activity.getString(R.string.update_failed_message, new Object[]{status}), Toast.LENGTH_LONG).show();
		            } 
	            }
            }
            this.activity.runOnUiThread(new UpdateStatusRunnable(this));
        }
    }
}
