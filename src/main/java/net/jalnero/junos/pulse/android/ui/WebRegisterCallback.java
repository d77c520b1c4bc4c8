/*
 * Registration feedback listener for the web registration screen. A non-null error is shown in a
 * toast and the screen stays open; a null error closes it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.RemoteException;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.aidl.FeedbackListenerStub;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Callback to execute after registration, which closes the activity on success.
 *
 */
final class WebRegisterCallback extends FeedbackListenerStub {
    SecurityRegisterWebActivity activity;

    WebRegisterCallback(SecurityRegisterWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFeedback(String error) throws RemoteException {
        if (error != null) {
            Toast.makeText(activity,
                    String.format(
                            activity.getString(R.string.security_register_failed), error),
                    Toast.LENGTH_SHORT).show();
        } else {
            activity.finish();
        }
        // Cleanup runs on both outcomes: the progress dialog is cancelled and the listener
        // unregisters itself from the controller.
        if (activity.progressDialog!= null) {
            activity.progressDialog.cancel();
        }
        activity.controller.unregisterRegistrationListener(this);
    }
}
