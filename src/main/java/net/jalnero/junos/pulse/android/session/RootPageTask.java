package net.jalnero.junos.pulse.android.session;

/**
 * 
 * Session Task that fetches the root page for the current session.
 *
 */

public final class RootPageTask extends SessionTask {

    /*
     * Gets the root page of the current session
     */
    public RootPageTask(Session session) {
        super(session, ROOT_PATH);
    }

    /*
     * When root page is accessed, get the mobile parameters for the current
     * session
     */
    @Override
    protected final void onResponse(int status, byte[] data) {
        // Status and body are ignored. fetch never calls onRedirect for the root path, so a 302
        // also arrives here and moves on to the mobile parameters.
        session.addTask(new MobileParamsTask(session));
    }
}
