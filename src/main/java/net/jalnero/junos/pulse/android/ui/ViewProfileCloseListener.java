/*
 * Click handler that closes the profile view activity.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

final class ViewProfileCloseListener implements View.OnClickListener {
    final ViewProfileActivity activity;

    ViewProfileCloseListener(ViewProfileActivity profileActivity) {
        this.activity = profileActivity;
    }

    @Override
    public final void onClick(View view) {
    	this.activity.finish();
    }
}
