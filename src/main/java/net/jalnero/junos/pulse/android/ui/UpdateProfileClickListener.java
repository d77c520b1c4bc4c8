package net.jalnero.junos.pulse.android.ui;

import android.view.View;
import android.widget.EditText;

/**
 * Save of the edit-profile form: the same checks as a new profile, then the stored profile is
 * updated.
 */
final class UpdateProfileClickListener implements View.OnClickListener {
    final CreateProfileActivity activity;
    final EditText name;
    final EditText url;
    final EditText username;
    final EditText realm;
    final EditText role;

    UpdateProfileClickListener(CreateProfileActivity activity, EditText name, EditText url,
            EditText username, EditText realm, EditText role) {
        this.activity = activity;
        this.name = name;
        this.url = url;
        this.username = username;
        this.realm = realm;
        this.role = role;
    }

    @Override
    public void onClick(View view) {
        if (SaveProfileClickListener.isValid(activity, name, url)) {
            boolean password = activity.authType == CreateProfileActivity.AUTH_PASSWORD;
            activity.updateProfile(name.getText().toString().trim(),
                    activity.toHttpsUrl(url.getText().toString().trim()),
                    username.getText().toString().trim(), realm.getText().toString().trim(),
                    role.getText().toString().trim(), password ? null : activity.certPath,
                    password ? null : activity.keyPath, password ? null : activity.certAlias);
        }
    }
}
