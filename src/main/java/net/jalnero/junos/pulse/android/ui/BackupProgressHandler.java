/*
 * Shows each posted message's text object in the backup screen's message view;
 * BackupProgressCallback is the sender.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.Handler;
import android.os.Message;

final class BackupProgressHandler extends Handler
{
	final BackupProgress progress;

	BackupProgressHandler(final BackupProgress progress)
	{
		this.progress = progress;
	}

	public final void handleMessage(Message msg)
	{
		// obj must be a String; the callback always posts the message text there.
		progress.messageView.setText((String)msg.obj);
	}
}
