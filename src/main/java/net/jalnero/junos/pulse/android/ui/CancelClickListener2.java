package net.jalnero.junos.pulse.android.ui;

import android.view.View;

/**
 * Cancel of the edit-profile form: leaves without saving.
 */
final class CancelClickListener2 implements View.OnClickListener {
    final CreateProfileActivity activity;

    CancelClickListener2(CreateProfileActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.finish();
    }
}
