package net.jalnero.junos.pulse.android.ui;

import android.view.View;

/**
 * Restores the footer after an update by hiding the progress bar and showing the icon that
 * FooterRotator stored in the activity. In home screen mode, it also shows the update notification
 * and the footer toast.
 */
final class UpdateFinishedRunnable implements Runnable {
	final SettingsUpdateCallback parent;


	UpdateFinishedRunnable(SettingsUpdateCallback parent) {
		this.parent = parent;
	}


	public final void run() {
		parent.activity.updateProgressBar.setVisibility(View.GONE);
		parent.activity.updateIcon.setVisibility(View.VISIBLE);
		
		if (parent.activity.homeScreenMode)
		{
	        parent.activity.showUpdateNotification();
	        parent.activity.showFooterToast();
		}
	}

}
