/*
 * When external storage is mounted, opens the file picker for a result; otherwise shows the
 * no_card message as a long toast.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class PickFileClickListener implements View.OnClickListener {
    final RSAImportTokenActivity activity;
    PickFileClickListener(RSAImportTokenActivity activity) {this.activity = activity;}
    @Override
    public final void onClick(View v) {
        // Only the exact mounted state passes, so read-only or absent storage also leads to the
        // toast.
        if (Environment.getExternalStorageState().equals("mounted")) {
            Intent intent = new Intent(activity.activityContext, PickFileActivity.class);
            intent.putExtra("extension", 2);
            // The chosen result comes back to the activity's onActivityResult under request code
            // 2.
            activity.startActivityForResult(intent, 2);
        } else {
            Toast.makeText(activity.activityContext,activity.getString(R.string.no_card), Toast.LENGTH_LONG).show();
        }
    }
}
