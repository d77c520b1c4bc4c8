/*
 * Handles a dialog button press by dismissing the dialog and finishing the sign-in activity,
 * ignoring which button was pressed.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    private final SignInActivity activity;
    FinishOnClickListener(SignInActivity activity) {
        this.activity = activity;
    }
    public final void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
        activity.finish();
    }
}
