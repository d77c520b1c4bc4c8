package net.jalnero.junos.pulse.android.session;

/**
 * Interface to notify of session status changes
 *
 */
public interface SessionListener {
    /**
     * Notification of that the session has been connected
     *
     * @param session - the session connected
     * @param result - the connect result
     */
    abstract void onConnected(Session session, int result);
    /**
     * Notification of that the session has been disconnected
     *
     * @param session - the session disconnected
     * @param result - the disconnect result
     */
    abstract void onDisconnected(Session session, int result);
}
