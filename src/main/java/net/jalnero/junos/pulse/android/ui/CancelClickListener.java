/*
 * Click handler that closes the file picker and reports RESULT_CANCELED to the activity that
 * started it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final PickFileActivity activity;
    CancelClickListener(PickFileActivity activity) {
        this.activity = activity;
    }
    @Override
    public final void onClick(View v) {
        // The result is set before finish because finish hands back whichever result is set at
        // that moment.
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
