/*
 * Click handler that opens the system wireless settings through the standard action string. The
 * unregister screen stays open underneath.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.view.View;

final class WirelessSettingsListener implements View.OnClickListener {
    final UnregisterHomeScreen screen;

    WirelessSettingsListener(UnregisterHomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onClick(View view) {
        this.screen.startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
    }
}
