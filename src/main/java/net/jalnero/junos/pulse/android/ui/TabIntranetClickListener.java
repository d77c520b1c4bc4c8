package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse.android.bookmarks.SessionManager;

final class TabIntranetClickListener implements View.OnClickListener {

	final TabIntranetActivity activity;

	TabIntranetClickListener(TabIntranetActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		SessionManager sessionManager;
		sessionManager = HistoryActivity.getSessionManager();
		if(sessionManager != null) {
			sessionManager.reset();
		}
	}

}
