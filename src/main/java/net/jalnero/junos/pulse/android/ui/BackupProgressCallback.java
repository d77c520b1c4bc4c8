/*
 * Receives backup events and shows them in BackupProgress. State changes carry text, which goes
 * through the activity's handler into the message view. The final progress event shows a toast,
 * unregisters this callback from the controller and closes the screen.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.aidl.BRListenerStub;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class BackupProgressCallback extends BRListenerStub
{
	final BackupProgress progress;

	BackupProgressCallback(final BackupProgress progress)
	{
		this.progress = progress;
	}

	/**
	 * Intermediate status is posted to the handler so the text is set on the handler's looper
	 * thread, not on the calling thread.
	 */
	public final void onStateChanged(Bundle bundle)
	{
		String message = bundle.getString("message");
		// A bundle without "message" is ignored, so no empty update is posted.
		if(message != null)
		{
			// The "status" int becomes the message's what field and the text becomes obj;
			// BackupProgressHandler reads only obj.
			progress.handler.sendMessage(progress.handler.obtainMessage(bundle.getInt("status"), (Object)message));
		}
	}

	/**
	 * Treated as the end of the operation: after the toast, the listener is removed and the
	 * activity finishes.
	 */
	public final void onProgress(Bundle bundle) throws RemoteException
	{
		String msg = bundle.getString("message");
		boolean isError = bundle.getBoolean("error");
		// A message sent by the caller takes precedence; default text is picked only when it is
		// missing, by the "error" flag.
		if(msg == null)
		{
			if(isError)
			{
				msg = progress.getString(R.string.br_export_failed);
			}
			else
			{
				msg = progress.getString(R.string.backup_complete);
			}
		}
		Toast.makeText(progress, msg, Toast.LENGTH_LONG).show();
		progress.controller.removeBrListener(this);
		progress.finish();
	}
}
