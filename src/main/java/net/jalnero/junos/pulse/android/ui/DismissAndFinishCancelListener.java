/*
 * When a dialog is cancelled, for example with the back key, dismisses it and finishes the sign-in
 * activity so the screen closes too.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class DismissAndFinishCancelListener implements DialogInterface.OnCancelListener {
    private final SignInActivity activity;
    DismissAndFinishCancelListener(SignInActivity activity) {
        this.activity = activity;
    }
    public final void onCancel(final DialogInterface dialog)
    {
        dialog.dismiss();
        activity.finish();
    }
}
