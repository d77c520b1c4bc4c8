/*
 * Progress screen for a backup or a restore. Once the remote service connects, it registers
 * serviceCallback on controller, passing the restore code for a restore. The service's progress
 * and the local failure case both flow into that callback, which is constructed with this
 * activity, as is the handler. onCreate sets up messageView with room for two lines.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.aidl.BRListener;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class BackupProgress extends RemoteServiceActivity {
	TextView messageView;
	BRListener serviceCallback = new BackupProgressCallback(this);
	Handler handler = new BackupProgressHandler(this);
	
	@Override
	protected final void onServiceConnected() {
		try {
			// a restore code from the backup screen restores that backup; otherwise this is a backup
			String restoreCode = getIntent().getStringExtra("restoreCode");
			if (restoreCode != null) {
				controller.registerBrListener(restoreCode, serviceCallback);
			} else {
				controller.addBrListener(serviceCallback);
			}
		} catch (RemoteException e) {
			// a refused restore code (an empty one) ends the screen as a failed backup does
			Bundle failed = new Bundle();
			// This builds a progress bundle by hand so the failure reaches the screen through the
			// same callback path as a service update.
			failed.putBoolean("error", true);
			failed.putString("message", getString(R.string.br_import_failed));
			try {
				serviceCallback.onProgress(failed);
			} catch (RemoteException ignored) {
			}
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.backup_progress);
        TextView headerTitle = (TextView)findViewById(R.id.header_title);
		headerTitle.setText(R.string.backup_progress);
		headerTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.backup_icon_small,0,0,0);
		messageView = (TextView) findViewById(R.id.backup_progress_message);
		// Two lines are reserved for the progress message.
		messageView.setLines(2);
	}
}
