/*
 * Cancel handler for the update dialog. It reports RESULT_CANCELED, which lets the caller tell it
 * apart from UpdateDialogButtonListener's RESULT_OK, and then closes the dialog.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.view.View;

final class UpdateDialogCancelListener implements View.OnClickListener {

    final UpdateDialogActivity activity;

    UpdateDialogCancelListener(UpdateDialogActivity updateDialogActivity) {
        this.activity = updateDialogActivity;
    }

    @Override
    public final void onClick(View view) {
    	activity.setResult(Activity.RESULT_CANCELED);
    	activity.finish();
    }
}
