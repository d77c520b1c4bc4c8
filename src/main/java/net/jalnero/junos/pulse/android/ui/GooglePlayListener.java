package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's page in the store, from the registration screen of an expired trial.
 */
final class GooglePlayListener implements View.OnClickListener {
    final UnregisterHomeScreen screen;

    GooglePlayListener(UnregisterHomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(View view) {
        screen.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + screen.getPackageName())));
    }
}
