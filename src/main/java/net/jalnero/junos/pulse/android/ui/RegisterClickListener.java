/*
 * Handles the registration button. It validates the license code, email, password and phone
 * fields. When all three credential fields are empty, it builds a device-based identity instead.
 * It then sends the phone number and, when needed, the credentials to the bound controller.
 * Finally it starts either phone validation or the registration request, passing a
 * RegisterCallback. Problems are shown as field errors or toasts. The static
 * SecurityRegisterActivity.sessionActive flag is read and changed here; it decides whether
 * credentials are saved and which request is sent.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import java.util.regex.Pattern;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Validates the registration form and submits it to the bound service.
 *
 */
final class RegisterClickListener implements View.OnClickListener {

    /**
     * Owning screen; it supplies the form fields, the controller and the handler that
     * RegisterCallback posts to.
     */
    SecurityRegisterActivity activity;

    RegisterClickListener(SecurityRegisterActivity activity) {
        this.activity = activity;
    }

    /**
     * With USE_SERVER only the license code is required; otherwise the license code, email,
     * password and confirmation must all be non-empty. The email and license code are trimmed but
     * the passwords are not, so a password of only spaces counts as present.
     */
    private boolean hasMissingFields(){
        return JunosApplication.USE_SERVER ?
                TextUtils.isEmpty(activity.licenseCodeField.getText().toString().trim())
                :
                (TextUtils.isEmpty(activity.licenseCodeField.getText().toString().trim()) ||
                        TextUtils.isEmpty(activity.userEmailField.getText().toString().trim()) ||
                        TextUtils.isEmpty(activity.passwordField.getText().toString()) ||
                        TextUtils.isEmpty(activity.confirmPasswordField.getText().toString()));
    }
    private static boolean isValidEmail(String email) {
        if (!TextUtils.isEmpty(email)) {
            String patternStr = "^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$";

            boolean matched = Pattern.matches(patternStr, email);

            return matched;
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View v) {
        // Errors left from a previous click are cleared first, so only this attempt's problems are
        // shown.
        activity.userEmailField.setError(null);
        activity.passwordField.setError(null);
        activity.confirmPasswordField.setError(null);

        // Read once at the start; it chooses the request sent below and is also given to
        // RegisterCallback, which uses it to pick the reply message code.
        boolean validationNeeded = PreferenceStore.isPhoneNumberValidationActive();
            // When required fields are missing, the form without a server shows a generic toast
            // and the server form marks the license field; nothing is sent.
            if (hasMissingFields()) {
                if(!JunosApplication.USE_SERVER){
                    Toast.makeText(activity,
                            activity.getString(R.string.profile_create_required),
                            Toast.LENGTH_LONG).show();
                }else{
                    activity.licenseCodeField.setError(
                            activity.getString(R.string.security_register_no_license_code));
                }
                return;
            }
            String username = activity.userEmailField.getText().toString().trim();
            String password = activity.passwordField.getText().toString();
            String confirmPassword = activity.confirmPasswordField.getText().toString();
            boolean badUsername = false;
            // All three credential fields are filled: an invalid email only marks the attempt as
            // bad and processing continues, while a mismatched confirmation ends the click at
            // once.
            if (username.length() > 0 && password.length() > 0 && confirmPassword.length() > 0) {
                if (!isValidEmail(username)) {
                    activity.userEmailField.setError(activity
                            .getString(R.string.security_register_invalid_email));
                    badUsername = true;
                } else {
                    activity.userEmailField.setError(null);
                }
                if (!confirmPassword.equals(password)) {
                    activity.confirmPasswordField.setError(activity
                            .getString(R.string.security_register_confirm_password));
                    return;
                } else {
                    activity.confirmPasswordField.setError(null);
                }
            } else if (username.length() <= 0 && password.length() <= 0 &&
                    confirmPassword.length() <= 0) {
                password = DeviceUtils.getImei(activity.getApplicationContext());
                if (password == null) {
                    password = DeviceUtils.getWifiMac(activity.getApplicationContext());
                }
                if (password == null) {
                    Toast.makeText(activity,
                            activity.getString(
                                    R.string.security_register_no_device_id),
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                username = password + "@a.a";
            } else {
                // The credential fields are only partly filled: each empty or invalid field gets
                // its own error and badUsername is set. The click still continues, so the phone
                // number and controller steps below run before the request is held back.
                if (username.length() > 0) {
                    if (!isValidEmail(username)) {
                        activity.userEmailField.setError(activity
                                .getString(R.string.security_register_invalid_email));
                        badUsername = true;
                    } else {
                        activity.userEmailField.setError(null);
                    }
                } else {
                    activity.userEmailField
                            .setError(activity.getString(R.string.empty_field));
                    badUsername = true;
                }
                if (password.length() <= 0) {
                    activity.passwordField
                            .setError(activity.getString(R.string.empty_field));
                    badUsername = true;
                } else {
                    activity.passwordField.setError(null);
                }
                if (confirmPassword.length() <= 0) {
                    activity.confirmPasswordField
                            .setError(activity.getString(R.string.empty_field));
                    badUsername = true;
                }
                else if (!confirmPassword.equals(password)) {
                    activity.confirmPasswordField.setError(activity
                            .getString(R.string.security_register_confirm_password));
                    badUsername = true;
                }
                else {
                    activity.confirmPasswordField.setError(null);
                }
            }
            // Dashes and spaces are removed before checking, so "0 12-34" becomes "01234".
            String phoneNumberToCheck =
                    activity.phoneNumberField.getText().toString().trim()
                            .replace("-", "").replace(" ", "");
            // A number starting with 0 is rejected even when the field is hidden; an empty number
            // passes this check.
            if (phoneNumberToCheck.startsWith("0")) {
                Toast.makeText(activity,
                        R.string.security_register_phone_number_message,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // Only a visible, non-empty field is length-checked. After non-digits are removed it
            // must have 9 to 15 digits: "+1 555 123 4567" has 11 and passes, "12345678" has 8 and
            // fails.
            if (activity.phoneNumberField.getVisibility() == View.VISIBLE) {
                if (phoneNumberToCheck.length() > 0) {
                    int numbersOnly = phoneNumberToCheck.replaceAll("\\D", "").length();
                    if (numbersOnly < 9 || numbersOnly > 15) {
                        Toast.makeText(
                                activity,
                                R.string.security_register_phone_number_message2,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
            // With no bound controller, only a toast is shown and nothing is submitted.
            if (activity.controller == null) {
                Toast.makeText(activity,
                        "Null binding",
                        Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String phoneNumberInputText =
                            activity.phoneNumberField.getText().toString().trim();
                    // Read before the new number is passed to the service, so it can be compared
                    // with the number entered now.
                    String oldPhoneNumber = PreferenceStore.getStoredMsisd();
                    if (!TextUtils.isEmpty(phoneNumberInputText)) {
                        phoneNumberInputText = phoneNumberInputText
                                .replace("-", "").replace(" ", "");
                        // The number is passed through setServer, then getVersion is polled up to
                        // 20 times, 100 ms apart (about 2 seconds), until it returns the same
                        // number ignoring case. If it never does, the loop simply ends and
                        // processing continues.
                        activity.controller.setServer(phoneNumberInputText);
                        int counter = 20;
                        while (counter > 0) {
                            // Wait until the service reports the entered phone number
                            if(activity.controller.getVersion().equalsIgnoreCase(
                                    phoneNumberInputText)) {
                                break;
                            }
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException ign) {
                            }
                            --counter;
                        }
                    }
                    activity.licenseCodeField.setError(null);
                    // A non-empty number that differs from the activity's phoneNumber starts a
                    // session; an empty or unchanged number leaves the flag as it was.
                    if (!phoneNumberInputText.equals("") &&
                            !phoneNumberInputText.equals(activity.phoneNumber)) {
                        SecurityRegisterActivity.sessionActive = true;
                    }
                    //if the phone number is not same as old phone number then need to revalidate the
                    // phone number
                    if (SecurityRegisterActivity.sessionActive) {
                        // If the phone was already validated, entering the stored number again
                        // ends the session, and a different number clears the validated state so
                        // it must be checked again.
                        if (PreferenceStore.isPhoneValidated()) {
                            if (phoneNumberInputText.equals(oldPhoneNumber)) {
                                SecurityRegisterActivity.sessionActive = false;
                            } else {
                                PreferenceStore.setPhoneValidated(false);
                            }
                        }
                    }
                    //save the registration details only if revalidation of
                    //the phone number is needed
                    if(SecurityRegisterActivity.sessionActive) {
                        // Only during an active session are the license code, username and
                        // password written to the controller, through setProxy, setCertificate and
                        // setRealm.
                        activity.controller.setProxy(activity.licenseCodeField.getText().toString().trim());
                        activity.controller.setCertificate(username);
                        activity.controller.setRealm(password);
                    }
                    // The callback keeps the validation flag read at the start of this click.
                    RegisterCallback rcb =
                            new RegisterCallback(this, validationNeeded);
                    // Any field error found earlier stops the request here, although the phone
                    // number and credentials may already have been sent to the controller above.
                    if(!badUsername) {
                        // With validation enabled and a session active, phone validation is
                        // requested; otherwise the registration is sent directly with the license
                        // code, username and password.
                        if(validationNeeded && SecurityRegisterActivity.sessionActive)
                            activity.controller.requestPhoneValidation(rcb);
                        else
                            activity.controller.sendFeedback(
                                    rcb,
                                    activity.licenseCodeField.getText().toString().trim(),
                                    username, password);
                        // Dialog id 0 is shown only after a request has been issued.
                        activity.showDialog(0);
                    }
                } catch (RemoteException e) {
                    // A failed remote call is turned into a user-facing message and reported
                    // through ErrorReporter.
                    String exceptionMessage =
                            ErrorReporter.getErrorMessage(
                                            e,
                                            R.string.junos_application_exception_toast,
                                            activity);
                    ErrorReporter.reportError(
                                    exceptionMessage,
                                    1,
                                    activity,
                                    activity.getPulseApplication());
                }
            }
    }
}
