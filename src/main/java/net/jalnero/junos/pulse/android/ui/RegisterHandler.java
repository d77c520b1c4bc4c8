/*
 * Handler for registration replies posted by RegisterCallback. Code 6 carries the registration
 * result and code 7 the result of starting phone validation; in both, a null msg.obj means
 * success. Every message first cancels the activity's progress dialog if there is one.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Handles registration and phone validation feedback, including errors.
 *
 */
final class RegisterHandler extends Handler {
    SecurityRegisterActivity activity;

    RegisterHandler(SecurityRegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (activity.progressDialog != null ) {
            activity.progressDialog.cancel();
        }
        switch(msg.what) {
        // A non-null obj is the error text, shown in the security_register_failed toast.
        case 6:
            if (msg.obj != null) {
                Toast.makeText(activity,
                        String.format(
                                activity.getString(R.string.security_register_failed),
                                msg.obj), Toast.LENGTH_SHORT).show();
            } else {
                // After a successful registration the activity finishes with success only when no
                // connect was requested; otherwise the screen stays open.
                if (!activity.connectRequested) {
                    activity.finishWithSuccess();
                }
            }
            break;
        case 7:
            if(msg.obj != null) {
                Toast.makeText(
                        activity,
                        String.format(
                                activity.getString(R.string.start_validation_failure),
                                msg.obj), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        activity,
                        String.format(
                                activity.getString(R.string.start_validation_success),
                                msg.obj), Toast.LENGTH_SHORT).show();
                // A successful validation start shows a toast and then opens the validation status
                // screen.
                activity.openValidationStatus();
            }
            break;
        // Any other code only cancels the progress dialog.
        default:
            break;
        }
    }
}
