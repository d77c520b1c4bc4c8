package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.net.http.SSLUtilities;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Reacts to a spinner choice; positions below the history size are saved profiles, and the
 * position equal to the size is the extra entry after them.
 */
final class ProfileSelectionListener implements AdapterView.OnItemSelectedListener {
    private final SignInActivity activity;
    ProfileSelectionListener(SignInActivity activity) {
        this.activity = activity;
    }
    public final void onItemSelected(final AdapterView parent, final View v, final int position, final long id)
    {
        // nothing to do if the session is resumable
        if (activity.sessionResumable) {
            // A resumable session keeps its current profile, so selection changes are ignored.
            return;
        }

        // With an empty history, position 0 is the extra entry and the activity simply closes.
        if ((position == activity.getAppContext().getHistory().size()) &&
                (position == 0)) {
            activity.finish();
        } else if (position == activity.getAppContext().getHistory().size()) {

            // The extra entry clears cookies and opens the profile editor instead of signing in.
            activity.clearSessionCookies();

            // start new profile activity
            Intent intent = new Intent(activity, ProfileActivity.class);
            activity.startActivity(intent);
        } else {
            activity.webView.setVisibility(View.GONE);

            // A new profile needs a fresh scan before loading resumes.
            activity.spyScanPassed = false;

            // Clear the server URL so that the old profile's one is not reused
            activity.getAppContext().setServerUrl(null);

            // Reset the key managers
            activity.getAppContext().setKeyManagers(null);
            // get selected profile
            VpnProfile p = (VpnProfile) activity.getAppContext().getHistory().get(position);
            // The realm is taken from the profile display name.
            activity.getAppContext().setRealm(p.getDisplayName());

            // Flag 32 controls per-app VPN, and the same value is stored as the remembered
            // setting.
            activity.perAppVpn = p.isFlag32();
            activity.setUserAgent(activity.perAppVpn);
            activity.getAppContext().setRemembered(activity.perAppVpn);

            activity.getAppContext().setDebug(p.isFlag64());
            activity.getAppContext().setSsl(activity.kioskMode);

            if (!activity.kioskMode) {
                // Preference key derived from the profile
                if (!TextUtils.isEmpty(p.getSecret())) {
                    // The stored credential key is the MD5 hex of "secret:displayName"; for
                    // example secret "a" and name "b" hash "a:b", and the password is then read
                    // from that hash plus ":pass".
                    String passKey = DeviceUtils.md5Hex(p.getSecret() + ":" + p.getDisplayName());
                    // Get the password from the preference store
                    activity.password = PreferenceStore.getStringPref(passKey + ":pass");
                    // Get the second username and password for sequenceAuth.
                    activity.secondUsername = PreferenceStore.getStringPref(passKey+ ":user2");
                    activity.secondPassword = PreferenceStore.getStringPref(passKey + ":pass2");
                }
            }

            // The user name is set from the secret even in kiosk mode, where the stored passwords
            // are not read.
            activity.getAppContext().setUserName(p.getSecret());

            activity.setupWebView(activity.webView);
            activity.username = p.getUsername();
            activity.realm = p.getRealm();
            activity.role = p.getRole();

            // State is cleared after settings and credentials are applied and before the page
            // loads.
            activity.firstPageLoaded = false;
            activity.secondPageLoaded = false;

            // Control whether user is allowed to change security.
            if (!activity.getAppContext().getSecurityControl().isChangeAllowed()) {
                // This only sets false when the value is already false, so it changes nothing.
                activity.getAppContext().getSecurityControl().setChangeAllowed(false);
            }

            // check to see if we have network connection
            if (!DeviceUtils.isNetworkConnected(activity)) {
                // Without a network a popup is shown and this screen closes, so no load is
                // started.
                Intent i1 = new Intent(activity, GenericPopupActivity.class);
                i1.putExtra("title", activity.getResources().getString(R.string.no_network_connection_title));
                i1.putExtra("message", activity.getResources().getString(R.string.no_network_connection_message));
                activity.startActivity(i1);
                activity.finish();
            } else {
                // Clear the certificate if any to start with a fresh client auth.
                SSLUtilities.clearSessionCert();
                // The client certificate is cleared first so the load starts a new client
                // authentication.
                activity.webView.loadUrl(p.getUrl());
            }
        }
    }
    public final void onNothingSelected(final AdapterView parent)
    {
    }
}
