/*
 * Click handler for backing out of the uninstall confirmation screen. It only closes that activity
 * and changes no admin or settings state.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class UninstallCancelListener implements View.OnClickListener {

    final UninstallConfirmationActivity activity;

    UninstallCancelListener(UninstallConfirmationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
    	activity.finish();
    }
}
