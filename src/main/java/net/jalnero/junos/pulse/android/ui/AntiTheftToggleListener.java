package net.jalnero.junos.pulse.android.ui;

import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.view.View;

/**
 * A tap on a policy row of the anti-theft screen: action 1 (the passcode does not meet the
 * policy) opens the system's new-passcode screen, action 2 (storage not yet encrypted) the
 * system's encryption screen.
 */
final class AntiTheftToggleListener implements View.OnClickListener {
    final AntiTheftActivity activity;
    final int clickAction;

    AntiTheftToggleListener(AntiTheftActivity activity, int clickAction) {
        this.activity = activity;
        this.clickAction = clickAction;
    }

    @Override
    public void onClick(View view) {
        if (clickAction == 1) {
            activity.startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
        } else if (clickAction == 2) {
            activity.startActivity(new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION));
        }
    }
}
