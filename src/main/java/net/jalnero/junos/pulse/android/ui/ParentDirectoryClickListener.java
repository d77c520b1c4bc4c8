/*
 * Moves the file picker up one directory. It computes the parent and hides the up button once that
 * parent is the storage root. It then refreshes the file list and path label and hands the new
 * list to the adapter.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import java.io.File;

final class ParentDirectoryClickListener implements View.OnClickListener {
    final PickFileActivity activity;
    ParentDirectoryClickListener(PickFileActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        File newDirectory = activity.currentDirectory.getParentFile();
        // Hiding the button at storageRoot keeps navigation from going above it; for example, from
        // /sdcard/docs with root /sdcard the parent equals the root and the button disappears.
        if (newDirectory.equals(activity.storageRoot)) {
            activity.goUpButton.setVisibility(View.GONE);
        } else {
            activity.goUpButton.setVisibility(View.VISIBLE);
        }
        activity.currentFiles = activity.filterFiles(newDirectory.listFiles());
        activity.currentDirectory = newDirectory;
        activity.currentLocationView.setText(activity.currentDirectory.getPath());
        activity.adapter.setFiles(activity.currentFiles);
    }
}
