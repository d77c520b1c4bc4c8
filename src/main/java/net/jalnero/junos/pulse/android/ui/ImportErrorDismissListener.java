/*
 * OK-button listener for the import error dialog that adds no action of its own; the dialog still
 * closes because AlertDialog dismisses itself after a button listener returns.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class ImportErrorDismissListener implements DialogInterface.OnClickListener {
    final ImportErrorDialogRunnable parent;
    ImportErrorDismissListener(ImportErrorDialogRunnable parent) {
        this.parent = parent;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        return;
    }
}
