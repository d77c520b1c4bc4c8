/*
 * Click handler that marks manual registration as abandoned in the preference store and then
 * closes the registration screen.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse.android.util.PreferenceStore;

final class AbortRegistrationClickListener implements View.OnClickListener {
    SecurityRegisterActivity activity;
    AbortRegistrationClickListener(SecurityRegisterActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View v) {
        // The flag is stored as the string "1" before the activity finishes.
        PreferenceStore.putStringPref("abortManualRegistration", "1");
        activity.finish();
    }
}
