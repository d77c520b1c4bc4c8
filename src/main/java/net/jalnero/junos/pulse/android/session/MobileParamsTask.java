package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

public final class MobileParamsTask extends SessionTask {
	/*
	 * Get the mobile parameters for the connect or connected session
	 */
	public MobileParamsTask(Session session) {
		super(session, MOBILE_PARAMS_PATH);
	}

	/*
	 * Parse the TLV response and persist the parameters
	 */
	@Override
	public final void onResponse(int status, byte[] data) {
		// On a 404 the starter page and the AM parameters are fetched instead, in that order.
		if (status == HttpURLConnection.HTTP_NOT_FOUND) {
			this.session.addTask(new StarterPageTask(this.session));
			this.session.addTask(new AmParamsTask(this.session));
			return;
		}
		// Every other status, including errors, goes to the TLV parser; bookmarks from earlier
		// runs are dropped first.
		this.session.getSessionParameters().getRoleBookmarks().clear();
		this.session.getSessionParameters().getCustomBookmarks().clear();
		
		this.session.getSessionParameters().initFromTLVData(data);		
		this.session.getSessionParameters().saveParameters();
	}
}
