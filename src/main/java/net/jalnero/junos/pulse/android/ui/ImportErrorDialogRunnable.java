/*
 * Builds and shows an import error dialog with a title, a message and one OK button. It is a
 * Runnable, so the code that must show this dialog can hand it to a thread or handler instead of
 * building it inline.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class ImportErrorDialogRunnable implements Runnable {
    final RSAImportTokenActivity activity;
    ImportErrorDialogRunnable(RSAImportTokenActivity activity) {this.activity = activity;}
    @Override
    public final void run() {
        AlertDialog dialog = new AlertDialog.Builder(activity.activityContext).create();
        dialog.setTitle(activity.getString(R.string.importerrortitle));
        dialog.setMessage(activity.getString(R.string.ctfstringerrormessage));
        // Pressing OK runs the no-op ImportErrorDismissListener, and the standard AlertDialog
        // button behaviour then closes the dialog.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                         activity.getString(R.string.ok),
                         new ImportErrorDismissListener(this));
        dialog.show();
    }
}
