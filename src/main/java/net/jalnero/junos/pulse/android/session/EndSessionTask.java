package net.jalnero.junos.pulse.android.session;

import java.net.HttpURLConnection;

/**
 * 
 * Session Task that disconnects the connected session.
 *
 */
public final class EndSessionTask extends SessionTask {

    /*
     * Requests the logout page of this connected session
     */
    public EndSessionTask(Session session) {
        // Only the request matters: the response and any redirect are ignored, so nothing more is
        // queued after it.
        super(session, LOGOUT_PATH);
    }

    /*
     * The response is ignored.
     */
    @Override
    protected final void onResponse(int status, byte[] data) {
    }

    /*
     * Redirects are ignored.
     */
    @Override
    protected final void onRedirect(HttpURLConnection conn) {
    }
}
