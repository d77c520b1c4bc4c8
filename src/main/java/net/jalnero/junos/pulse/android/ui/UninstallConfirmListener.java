/*
 * Click handler that carries out the uninstall confirmation. It first deactivates the app's
 * device-admin role, then opens the system settings page for this package, and finally closes the
 * confirmation screen.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.view.View;

import net.jalnero.junos.pulse.android.util.DeviceUtils;

final class UninstallConfirmListener implements View.OnClickListener {

    final UninstallConfirmationActivity activity;

    UninstallConfirmListener(UninstallConfirmationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    	DeviceUtils.deactivateAdmin(this.activity.getApplicationContext());
    	Intent intent = DeviceUtils.buildAppSettingsIntent(this.activity.getPackageName());
    	this.activity.startActivity(intent);
    	this.activity.finish();
    }   
}
