/*
 * OK-button listener for the soft-token error dialog that adds no action; the dialog still closes
 * because AlertDialog dismisses itself after the listener returns.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class SoftTokenErrorDismissListener implements DialogInterface.OnClickListener {
    final SoftTokenErrorDialogRunnable parent;
    SoftTokenErrorDismissListener(SoftTokenErrorDialogRunnable parent) {
        this.parent = parent;
    }
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        return;
    }
}
