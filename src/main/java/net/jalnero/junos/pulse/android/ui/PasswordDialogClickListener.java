/*
 * Turns the token PIN typed into the challenge dialog into the sign-in password, then resumes the
 * login by loading the given URL. The token record for the activity's tokenSerial supplies the
 * mode. The token store computes the one-time code from the record's origin and the PIN.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.pridarix.engine.OtpResult;
import com.pridarix.store.ProfileRecord;
import net.jalnero.junos.pulse.android.util.FileLogger;

final class PasswordDialogClickListener implements DialogInterface.OnClickListener {
    private final SignInActivity activity;
    private final EditText passwordField;
    private final String url;

    PasswordDialogClickListener(SignInActivity activity,
                                EditText passwordField,
                                String url) {
        this.activity = activity;
        this.passwordField = passwordField;
        this.url = url;
    }

    public final void onClick(final DialogInterface dialog, final int which)
    {
        // Set the token PIN entered by the user in the challenge dialog box
        activity.tokenPin = passwordField.getText().toString();
        final ProfileRecord record =
                activity.tokenStore.getTokenMetadata(activity.tokenSerial);
        final OtpResult otpResult =
                activity.tokenStore.getTokenCode(record.getOrigin(), activity.tokenPin);
        // With no code returned, the password keeps its earlier value.
        if (otpResult != null) {
            final int t = record.getMode();
            // Modes 31 and 33 use the code alone as the password.
            if (t == 31) {
                activity.password = otpResult.getValue();
            }
            else if (t == 33) {
                activity.password = otpResult.getValue();
            } else {
                // Any other mode puts the PIN in front of the code: PIN 1234 and code 567890 give
                // the password 1234567890.
                activity.password = activity.tokenPin + otpResult.getValue();
            }
            FileLogger.logDebug("type = " + t);
        }
        activity.loginInProgress = true;
        activity.webView.loadUrl(url);
        activity.nextTokenRequired = false;
    }
}
