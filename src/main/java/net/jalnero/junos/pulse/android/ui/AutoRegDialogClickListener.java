package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

/**
 * Yes on the changed auto-registration URL warning: registers with the new URL and token.
 */
final class AutoRegDialogClickListener implements DialogInterface.OnClickListener {
    final AutoRegActivity activity;
    final String url;
    final String token;

    AutoRegDialogClickListener(AutoRegActivity autoRegActivity, String url, String token) {
        this.activity = autoRegActivity;
        this.url = url;
        this.token = token;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.startAutoRegister(url, token);
    }
}
