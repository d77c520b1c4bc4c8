package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse.android.JunosApplication;

/**
 * Make-default of the edit-profile form: the profile becomes the one sign-in starts with.
 */
final class MakeActiveClickListener implements View.OnClickListener {
    final CreateProfileActivity activity;

    MakeActiveClickListener(CreateProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        ((JunosApplication) activity.getApplicationContext()).setStartTime(activity.profileId);
        activity.finish();
    }
}
