package net.jalnero.junos.pulse.android.ui;

import android.view.View;

/**
 * Delete of the edit-profile form: the profile is removed and the form closes.
 */
final class SaveAndCloseClickListener implements View.OnClickListener {
    final CreateProfileActivity activity;

    SaveAndCloseClickListener(CreateProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.profileStore.deleteConnection(activity.profileId);
        activity.finish();
    }
}
