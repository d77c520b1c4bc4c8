/*
 * Cancel click handler for the unregister screen. Unlike UnregisterConfirmListener, it finishes
 * the screen without setting any result of its own.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class UnregisterCancelListener implements View.OnClickListener {
    final UnregisterHomeScreen screen;

    UnregisterCancelListener(UnregisterHomeScreen unregisterHomeScreen) {
        this.screen = unregisterHomeScreen;
    }

    @Override
    public final void onClick(View v) {
        this.screen.finish();
    }
}
