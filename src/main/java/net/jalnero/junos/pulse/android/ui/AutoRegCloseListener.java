/*
 * Dialog button handler that closes the auto-registration activity it was built with, whatever
 * button index Android passes in.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class AutoRegCloseListener implements DialogInterface.OnClickListener {
    final AutoRegActivity activity;

    AutoRegCloseListener(AutoRegActivity autoRegActivity) {
        this.activity = autoRegActivity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
