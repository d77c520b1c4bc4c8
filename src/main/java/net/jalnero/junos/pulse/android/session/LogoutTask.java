package net.jalnero.junos.pulse.android.session;

/**
 * 
 * Thread to execute a set of tasks to disconnect from the host of the current
 * session. The task will complete upon the last task in the list finishes.
 *
 */
final class LogoutTask implements Runnable {

    final Session session;
    final Session owner;

    /**
     * Constructs a thread for disconnect operation of the <code>Session</code>
     * object provided.
     *
     * @param session - the session retaining data regarding the connection
     * @param owner - the Session object the operation will be performed on
     */
    LogoutTask(Session session, Session owner) {
        this.session = session;
        this.owner = owner;
    }

    /**
     * Perform the disconnect operation to the host of the Session object
     * designated in the constructor.
     */
    @Override
    public final void run() {
        // EndSessionTask queues nothing more, so this loop normally runs one fetch. Its removeTask
        // then posts RESULT_OK, which ends the disconnect in Session.handleMessage.
        session.addTask(new EndSessionTask(owner));
        while (session.pendingTasks.size() > 0) {
            SessionTask task = (SessionTask) session.pendingTasks.get(0);
            task.fetch();
        }
    }

}
