/*
 * Closes the clicked dialog, then posts a ChangeConnectionToastRunnable to the activity's
 * uiHandler, so the toast is shown after the dismissal.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class ChangeConnectionClickListener implements DialogInterface.OnClickListener {
    final SignInActivity activity;
    ChangeConnectionClickListener(SignInActivity activity) {
        this.activity = activity;
    }
    public final void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
        activity.uiHandler.post(new ChangeConnectionToastRunnable(this));
    }
}
