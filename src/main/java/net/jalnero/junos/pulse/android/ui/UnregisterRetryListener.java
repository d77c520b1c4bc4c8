/*
 * Click handler that asks the unregister screen to retry auto-registration, exactly as
 * UnregisterRefreshListener and UnregisterReloadListener do.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class UnregisterRetryListener implements View.OnClickListener {
    final UnregisterHomeScreen screen;

    UnregisterRetryListener(UnregisterHomeScreen unregisterHomeScreen) {
        this.screen = unregisterHomeScreen;
    }

    @Override
    public final void onClick(View v) {
    	this.screen.retryAutoRegistration();
    }
}
