/*
 * Refreshes the backup button state when run, for example after being posted to the UI thread.
 */
package net.jalnero.junos.pulse.android.ui;

final class BackupRestoreRunnable implements Runnable
{
	final BackupAndRestoreActivity activity;

	BackupRestoreRunnable(final BackupAndRestoreActivity activity)
	{
		this.activity = activity;
	}

	public final void run()
	{
		activity.updateBackupButton();
	}
}
