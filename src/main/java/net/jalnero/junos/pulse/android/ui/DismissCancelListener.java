/*
 * On cancel, only dismisses the dialog; the stored activity is never used, so the sign-in screen
 * stays open.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    private final SignInActivity activity;
    DismissCancelListener(SignInActivity activity) {
        this.activity = activity;
    }
    public final void onCancel(final DialogInterface dialog)
    {
        dialog.dismiss();
    }
}
