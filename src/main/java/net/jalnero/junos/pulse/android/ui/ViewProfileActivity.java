/*
 * Displays a read-only summary of one stored VPN profile, chosen by the "databaseId" intent extra
 * and fetched through the application object. The screen closes at once if the UI mode is not 0,
 * if the id is negative or missing, or if no profile matches. The authentication type label is
 * worked out from the token and host fields. That same choice decides whether the username rows
 * are shown. A close button gets its own listener at the end.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class ViewProfileActivity extends Activity {

    private JunosApplication getJunosApplication() {
        return (JunosApplication) getApplicationContext();
    }
    
    private void showProfile() {
        // Any UI mode other than 0 closes the screen before the layout is filled.
        if(PreferenceStore.getUiMode() != 0) {
            finish();
            return;
        }
        
        Bundle bundle = getIntent().getExtras();
        // A missing extra yields -1, which skips the lookup, so the profile stays null and the
        // screen finishes.
        long databaseId = bundle.getLong("databaseId", -1);
        VpnProfile profile = null;
        
        if (databaseId >= 0) {
            profile = getJunosApplication().getProfile(databaseId);
        }
        if(profile == null) {
            finish();
            return;
        }
        
        TextView header = (TextView) findViewById(R.id.header_title);
		header.setText(R.string.profile_create_view);
	    
		TextView name = (TextView) findViewById(R.id.profile_name_value);
		String profileName = profile.getDisplayName();
		// For example, "Office" becomes "Office (" + the app-VPN label + ")" when flag32 is set.
		if(profile.isFlag32()) {
			profileName = profileName + " (" + getString(R.string.profile_app_vpn) + ")";
		}
		name.setText(profileName);
		
        TextView url = (TextView) findViewById(R.id.profile_url_value);
        url.setText(profile.getUrl());
        
        TextView authenticationType = (TextView) findViewById(R.id.profile_authentication_type_value);
        String token = profile.getToken();
        boolean displayUserNameId = true;
        // An empty token with an empty host means password login, the only case that keeps the
        // username visible. An empty token with a host means a certificate in the key store.
        if (TextUtils.isEmpty(token)) {
            // Cert or Cred
            if(TextUtils.isEmpty(profile.getHost())) {
                // User Name
                authenticationType.setText(getString(R.string.authTypePassword));
            }
            else {
                // Cert
                authenticationType.setText(getString(R.string.authTypeCertificateInKeyStore));
                displayUserNameId = false;
            }
        }
        else {
            // Token_RSA and Token_SafeNet both display the same soft-token label.
            if(token.equals("Token_RSA")) {
                String softID = getString(R.string.authTypeSoftToken);
                // Token_RSA
                authenticationType.setText(softID);
                displayUserNameId = false;
            }
			else if (token.equals("Token_SafeNet")) {
				String softID = getString(R.string.authTypeSoftToken);
				authenticationType.setText(softID);
				displayUserNameId = false;
			} else {
                // Cert on File
                authenticationType.setText(getString(R.string.authTypeCertificateOnFile));
                // Any other non-empty token string is shown as a certificate on file.
                displayUserNameId = false;
            }
        }
        TextView userName = (TextView) findViewById(R.id.profile_username);
        TextView userNameValue = (TextView) findViewById(R.id.profile_username_value);
        if(displayUserNameId) {
        	userNameValue.setText(profile.getUsername());
        }
        else {
        	// Both the label and the value are hidden so no empty username row remains.
        	userName.setVisibility(View.GONE);
        	userNameValue.setVisibility(View.GONE);
        }
        
        TextView certAlias = (TextView) findViewById(R.id.profile_certalias_value);
        // The host field fills the certificate alias row for every authentication type, including
        // password profiles.
        certAlias.setText(profile.getHost());
        
        TextView realm = (TextView) findViewById(R.id.profile_realm_value);
        realm.setText(profile.getRealm());
        
        TextView role = (TextView) findViewById(R.id.profile_role_value);
        role.setText(profile.getRole());
        
        Button button = (Button) findViewById(R.id.close_profile);
		button.setOnClickListener(new ViewProfileCloseListener(this));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// PreferenceStore must be ready before showProfile reads the UI mode.
		PreferenceStore.initialize(getApplicationContext());
        setContentView(R.layout.view_profile);
        showProfile();
    }
}
