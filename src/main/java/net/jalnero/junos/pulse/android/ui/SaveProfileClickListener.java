package net.jalnero.junos.pulse.android.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Create of the new-profile form: a profile with a free name and a URL is stored (and signed in to
 * where the caller asked); a missing field or a name in use is marked on the form and nothing is
 * stored.
 */
class SaveProfileClickListener implements View.OnClickListener {
    final CreateProfileActivity activity;
    final EditText name;
    final EditText url;
    final EditText username;
    final EditText realm;
    final EditText role;

    SaveProfileClickListener(CreateProfileActivity activity, EditText name, EditText url,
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
        if (isValid(activity, name, url)) {
            boolean password = activity.authType == CreateProfileActivity.AUTH_PASSWORD;
            store(name.getText().toString().trim(),
                    activity.toHttpsUrl(url.getText().toString().trim()),
                    username.getText().toString().trim(), realm.getText().toString().trim(),
                    role.getText().toString().trim(), password ? null : activity.certPath,
                    password ? null : activity.keyPath, password ? null : activity.certAlias);
        }
    }

    /** Stores the checked form as a new profile. */
    void store(String displayName, String httpsUrl, String user, String realmName, String roleName,
            String certPath, String keyPath, String certAlias) {
        activity.createProfileAndSignIn(displayName, httpsUrl, user, realmName, roleName, certPath,
                keyPath, certAlias);
    }

    /**
     * Marks an empty name or URL as required, and a name that another profile has as taken.
     */
    static boolean isValid(CreateProfileActivity activity, EditText name, EditText url) {
        boolean valid = true;
        if (TextUtils.isEmpty(name.getText().toString().trim())) {
            name.setError(activity.getString(R.string.profile_create_name) + " "
                    + activity.getString(R.string.profile_create_required_field));
            valid = false;
        } else if (!activity.isNameAvailable(name.getText().toString().trim())) {
            name.setError(activity.getString(R.string.name_exists_warning));
            valid = false;
        }
        if (TextUtils.isEmpty(url.getText().toString().trim())) {
            url.setError(activity.getString(R.string.profile_create_url) + " "
                    + activity.getString(R.string.profile_create_required_field));
            valid = false;
        }
        if (!valid) {
            Toast.makeText(activity, activity.getString(R.string.profile_create_required_toast),
                    Toast.LENGTH_LONG).show();
        }
        return valid;
    }
}
