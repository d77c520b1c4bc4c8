/*
 * Builds and shows a soft-token import failure dialog with a title, a message and one OK button.
 * As a Runnable, it can be handed to a thread or handler by whichever code must show it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class SoftTokenErrorDialogRunnable implements Runnable {
    final RSAImportTokenActivity activity;
    SoftTokenErrorDialogRunnable(RSAImportTokenActivity activity) {this.activity = activity;}
    @Override
    public final void run() {
        AlertDialog dialog = new AlertDialog.Builder(activity.activityContext).create();
        dialog.setTitle(activity.getString(R.string.softTokenErrorDialogTitle));
        dialog.setMessage(activity.getString(R.string.softTokenImportFailed));
        // Pressing OK runs the no-op SoftTokenErrorDismissListener, and the standard AlertDialog
        // button behaviour then closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                         activity.getString(R.string.ok),
                         new SoftTokenErrorDismissListener(this));
        dialog.show();
    }
}
