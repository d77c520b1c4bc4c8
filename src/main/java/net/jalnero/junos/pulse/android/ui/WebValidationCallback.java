/*
 * Phone-validation feedback listener for the web registration screen. A non-null error is shown in
 * a toast; in every case it then cancels the progress dialog and unregisters itself from the
 * controller.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.RemoteException;
import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class WebValidationCallback extends net.jalnero.junos.pulse.android.aidl
                                                            .FeedbackListenerStub {
    SecurityRegisterWebActivity activity;

    WebValidationCallback(SecurityRegisterWebActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFeedback(String error) throws RemoteException {
        if(error != null) {
            Toast.makeText(
                    activity,
                    String.format(
                            activity.getString(R.string.start_validation_failure), error),
                    Toast.LENGTH_SHORT).show();
        } else {
            activity.getPulseApplication();
        }
        if (activity.progressDialog!= null) {
            activity.progressDialog.cancel();
        }
        // Because it unregisters after each reply, the listener handles only one feedback.
        activity.controller.unregisterRegistrationListener(this);
    }
}
