package net.jalnero.junos.pulse.android.ui;

import android.widget.EditText;

/**
 * Save of the edit-profile form: the same checks as a new profile, then the stored profile is
 * updated.
 */
final class UpdateProfileClickListener extends SaveProfileClickListener {

    UpdateProfileClickListener(CreateProfileActivity activity, EditText name, EditText url,
            EditText username, EditText realm, EditText role) {
        super(activity, name, url, username, realm, role);
    }

    @Override
    void store(String displayName, String httpsUrl, String user, String realmName, String roleName,
            String certPath, String keyPath, String certAlias) {
        activity.updateProfile(displayName, httpsUrl, user, realmName, roleName, certPath, keyPath,
                certAlias);
    }
}
