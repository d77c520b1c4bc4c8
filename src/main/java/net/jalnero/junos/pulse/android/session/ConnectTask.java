package net.jalnero.junos.pulse.android.session;

/**
 * 
 * Thread to execute a set of tasks to establish connection with the host of the
 * current session. The task will complete upon the last task in the list
 * finishes.
 *
 */
final class ConnectTask implements Runnable {

    final Session session;
    final Session owner;

    /**
     * Constructs a thread to connect to session owner.
     *
     * @param session - the current session
     * @param owner - the session owner
     */
    ConnectTask(Session session, Session owner) {
        this.session = session;
        this.owner = owner;
    }

    /**
     * Execute the connect operation.
     */
    @Override
    public final void run() {
        // Check the host name against the server certificate; the result is only logged.
        Session.verifyCertHostname(session);
        session.addTask(new RootPageTask(owner));
        while (session.pendingTasks.size() > 0) {
            SessionTask task = (SessionTask) session.pendingTasks.get(0);
            task.fetch();
        }
    }

}
