/*
 * Click handler that asks the unregister screen to retry auto-registration, the same call made by
 * the refresh and retry listeners.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class UnregisterReloadListener implements View.OnClickListener {

    final UnregisterHomeScreen screen;

    UnregisterReloadListener(UnregisterHomeScreen screen) {
        this.screen = screen;  }

    @Override
    public final void onClick(View view) {
    	this.screen.retryAutoRegistration();
    }
}
