/*
 * Reports a sign-in connection failure and puts the sign-in screen back into a usable state. It
 * shows a toast outside kiosk mode, sends an error report built from the exception, hides any
 * progress dialog and re-enables the profile spinner.
 */
package net.jalnero.junos.pulse.android.ui;

import android.widget.Toast;

import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class ConnectionFailureRunnable implements Runnable {
    private final SignInActivity activity;
    private final Exception exception;
    ConnectionFailureRunnable(SignInActivity activity, Exception e) {
        this.activity = activity;
        this.exception = e;
    }
    public void run()
    {
        if (!activity.kioskMode)
            Toast.makeText(activity,
                activity.getString(R.string.junos_connection_exception_toast) + activity.getString(R.string.check_certificate),
                Toast.LENGTH_LONG).show();

        String errMsg = ErrorReporter.getErrorMessage(exception,
            R.string.sign_in_failed, activity);
        ErrorReporter.reportError(errMsg, Toast.LENGTH_LONG, activity,
            activity.getAppContext());

        // dismiss any active ProgressDialog
        if (activity.progressDialog != null) {
            activity.progressDialog.hide();
        }
        // Re-enabling the spinner lets the user choose a profile again after the failure.
        activity.profileSpinner.setClickable(true);
    }
}
