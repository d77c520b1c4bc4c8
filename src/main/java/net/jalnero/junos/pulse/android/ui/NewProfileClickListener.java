/*
 * Click handler that opens the profile creation screen for a new profile.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.view.View;

final class NewProfileClickListener implements View.OnClickListener {
    final ProfileActivity activity;
    NewProfileClickListener(ProfileActivity activity) { this.activity = activity; }
    @Override
    public final void onClick(View v) {
        // Spawn the "Create Profile" screen
        Intent intent = new Intent(activity, CreateProfileActivity.class);
        // The id is passed as a long, so the receiving screen must read it with a long getter; an
        // int getter would return its default instead.
        intent.putExtra("databaseId", -1L);
        activity.startActivity(intent);
    }
}
