/*
 * Dismisses a cancelled dialog and leaves the activity running, unlike
 * DismissAndFinishCancelListener, which also finishes it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    private final SignInActivity activity;
    DismissOnCancelListener(SignInActivity activity) {
        this.activity = activity;
    }
    public final void onCancel(final DialogInterface dialog)
    {
        dialog.dismiss();
    }
}
