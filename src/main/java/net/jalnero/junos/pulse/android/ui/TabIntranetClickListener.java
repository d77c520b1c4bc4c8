/*
 * Click handler that clears the browsing history held by the shared history adapter that
 * HistoryActivity provides. When no adapter exists yet, the click does nothing.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.View;

import net.jalnero.junos.pulse.android.bookmarks.HistoryAdapter;

final class TabIntranetClickListener implements View.OnClickListener {

	final TabIntranetActivity activity;

	TabIntranetClickListener(TabIntranetActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(View v) {
		HistoryAdapter sessionManager;
		sessionManager = HistoryActivity.getSessionManager();
		if(sessionManager != null) {
			sessionManager.clearHistory();
		}
	}

}
