/*
 * On a click of any button, dismisses the dialog and then finishes the sign-in activity, whichever
 * button was pressed.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class DismissAndFinishClickListener implements DialogInterface.OnClickListener {
    private final SignInActivity activity;
    DismissAndFinishClickListener(SignInActivity activity) {
        this.activity = activity;
    }
    public final void onClick(final DialogInterface dialog, final int which)
    {
        dialog.dismiss();
        activity.finish();
    }
}
