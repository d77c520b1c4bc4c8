package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class UnregisterReloadListener implements View.OnClickListener {

    final UnregisterHomeScreen screen;

    UnregisterReloadListener(UnregisterHomeScreen screen) {
        this.screen = screen;  }

    @Override
    public final void onClick(View view) {
    	UnregisterHomeScreen.access$3200(this.screen);
    }
}
