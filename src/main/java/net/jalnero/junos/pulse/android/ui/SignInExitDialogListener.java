package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

/**
 * Simply finishes the sign-in activity when the dialog
 * button is clicked.
 *
 */
final class SignInExitDialogListener implements DialogInterface.OnClickListener {
    SignInActivity activity;
    SignInExitDialogListener(SignInActivity activity) {
        this.activity = activity;
    }
    /**
     * The button index is ignored; any button finishes the activity.
     */
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
