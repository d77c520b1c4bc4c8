/*
 * Click handler on the settings screen that opens InstallCertificateActivity, started from the
 * SettingsActivity it was built with.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.view.View;

final class InstallCertificateClickListener implements View.OnClickListener {

    SettingsActivity activity;

    InstallCertificateClickListener (SettingsActivity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(View arg0) {
        activity.startActivity(new Intent(activity, InstallCertificateActivity.class));

    }
}
