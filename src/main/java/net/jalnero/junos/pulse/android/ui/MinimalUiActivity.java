/*
 * Shows a minimal screen that fills two text views with the app name and shows or hides one
 * button. It closes at once instead when an automatic registration setup is in place and the
 * license check passes. Any click routed to this listener opens the upsell page.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class MinimalUiActivity extends Activity implements OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.minimal_layout);

        // All four checks must pass for the activity to finish. They run left to right and stop at
        // the first false, so the license check runs only when the first three hold.
        if (getResources().getBoolean(R.bool.use_unregister_home_screen) &&
            PreferenceStore.hasAutoRegistrationUrl() &&
            !TextUtils.isEmpty(PreferenceStore.getWebRegistrationUrl()) &&
            DeviceUtils.checkLicense(this)) {
            finish();
        } else {
            TextView tv = (TextView) findViewById(R.id.minimal_custom_text);
            // The app name is passed as the format argument of each custom string resource.
            String str = getString(R.string.minimal_custom_text, getString(R.string.app_name));
            tv.setText(str);

            tv = (TextView) findViewById(R.id.minimal_custom_text_2);
            str = getString(R.string.minimal_custom_text_2, getString(R.string.app_name));
            tv.setText(str);

            Button buttonView = (Button) findViewById(R.id.minimal_custom_button);
            // The button is shown only when the URL resource is non-empty.
            if (TextUtils.isEmpty(getString(R.string.minimal_custom_url))) {
                buttonView.setVisibility(View.GONE);
            } else {
                buttonView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        DeviceUtils.openUpsellPage(getApplicationContext());
    }
}
