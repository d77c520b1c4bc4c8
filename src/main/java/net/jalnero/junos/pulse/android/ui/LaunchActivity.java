package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Routes the start: the EULA while it is not accepted (or has changed since), the registration
 * home screen while a device of the detections home screen variant has not registered, the minimal screen in the minimal UI
 * mode (2), else the home screen. Auto-registration
 * extras (from AutoRegActivity) are stored and the service is asked to register.
 */
public class LaunchActivity extends Activity {

    static final String EULA_FILE = "eula.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceStore.initialize(getApplicationContext());
        Intent incoming = getIntent();
        Bundle extras = incoming.getExtras();

        if (incoming.getBooleanExtra("autoRegister", false)
                || incoming.getBooleanExtra("autoRegisterRetryNow", false)) {
            String url = incoming.getStringExtra("autoRegisterUrl");
            if (!TextUtils.isEmpty(url)) {
                PreferenceStore.setAutoRegistrationUrl(url);
            }
            String token = incoming.getStringExtra("token");
            if (!TextUtils.isEmpty(token)) {
                PreferenceStore.setAutoRegistrationToken(token);
            }
            Intent register = new Intent(this, RemoteService.class);
            register.putExtra("action", 6);
            startService(register);
        }

        Intent next;
        String eulaMD5 = JunosApplication.USE_EULA ? readEulaMD5() : null;
        if (JunosApplication.USE_EULA && (PreferenceStore.needsEula()
                || !TextUtils.equals(eulaMD5, PreferenceStore.getStringPref("acceptedEulaMD5")))) {
            next = new Intent(this, EulaActivity.class);
            if (extras != null) {
                next.putExtras(extras);
            }
            next.putExtra("eulaMD5", eulaMD5);
        } else if (getResources().getBoolean(R.bool.detections_homescreen) && !PreferenceStore.isRegistered()) {
            next = new Intent(this, UnregisterHomeScreen.class);
        } else if (PreferenceStore.getUiMode() == 2) {
            next = new Intent(this, MinimalUiActivity.class);
        } else {
            next = new Intent(this, HomeActivity.class);
            if (extras != null) {
                next.putExtras(extras);
            }
        }
        startActivity(next);
        finish();
    }

    /**
     * The MD5 of the EULA page, so that a changed EULA is shown again.
     */
    private String readEulaMD5() {
        try {
            InputStream in = getAssets().open(EULA_FILE);
            byte[] data = new byte[in.available()];
            in.read(data);
            in.close();
            return DeviceUtils.md5Hex(new String(data, "UTF-8"));
        } catch (IOException e) {
            FileLogger.logErrorWithThrowable("Failed to read the EULA", e);
            return null;
        }
    }
}
