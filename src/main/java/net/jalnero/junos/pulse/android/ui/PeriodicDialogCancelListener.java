package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.view.View;

/**
 * Cancel of the period dialog: nothing is chosen.
 */
final class PeriodicDialogCancelListener implements View.OnClickListener {
    final PeriodicDialogActivity activity;

    PeriodicDialogCancelListener(PeriodicDialogActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
