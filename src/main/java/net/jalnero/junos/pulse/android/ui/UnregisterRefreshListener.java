/*
 * Click handler that asks the unregister screen to retry auto-registration.
 * UnregisterReloadListener and UnregisterRetryListener make the same call.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class UnregisterRefreshListener implements View.OnClickListener {
    final UnregisterHomeScreen screen;

    UnregisterRefreshListener(UnregisterHomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        this.screen.retryAutoRegistration();
    }
}
