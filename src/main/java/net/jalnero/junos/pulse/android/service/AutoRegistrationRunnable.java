/*
 * When the stored phone-validation status is 0, resets registration from scratch: broadcasts a
 * retry to AutoRegRetryReceiver under a permission, marks validation failed, clears stored number,
 * code, user and password, and calls restartRegistration. resumeStartup runs in every case, after
 * that reset or alone.
 */
package net.jalnero.junos.pulse.android.service;

import android.content.Intent;

import net.jalnero.junos.pulse.android.receiver.AutoRegRetryReceiver;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class AutoRegistrationRunnable implements Runnable {
    private final RemoteService service;

    AutoRegistrationRunnable(RemoteService remoteService) {
        this.service = remoteService;
    }

    @Override
    public final void run() {
        int phoneValidationStatus = PreferenceStore.getEnablePhoneValidation();
        if (phoneValidationStatus == 0) {
            //Retrying registration from start.
            PreferenceStore.resetRegistration();

            Intent retryIntent = new Intent(service, AutoRegRetryReceiver.class);
            service.sendBroadcast(retryIntent, service.getString(R.string.permission_auto_registration_retry));

            // With status 1, a later run skips this reset block unless something sets the status
            // back to 0.
            PreferenceStore.setEnablePhoneValidation(1);
            PreferenceStore.setValidateFailed(true);
            PreferenceStore.markValidateToken();

            PreferenceStore.setStoredMsisd("");
            // SAML and registration id are cleared only when getRegType is true.
            if (PreferenceStore.getRegType()) {
                PreferenceStore.setSamlRegistration("");
                PreferenceStore.setRegId("");
            }
            PreferenceStore.setStoredCode("");
            PreferenceStore.setStoredUser("");
            PreferenceStore.setStoredOrigPassword("");

            service.restartRegistration();
        }

        service.resumeStartup();
    }
}
