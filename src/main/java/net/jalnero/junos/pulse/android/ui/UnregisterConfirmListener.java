/*
 * Confirm click handler that sets result -1, which is Activity.RESULT_OK. It sets this before
 * finishing the unregister screen so the caller receives it.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class UnregisterConfirmListener implements View.OnClickListener {

    final UnregisterHomeScreen screen;

    UnregisterConfirmListener(UnregisterHomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        this.screen.setResult(-1);
        this.screen.finish();
    }
}
