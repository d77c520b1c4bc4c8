package net.jalnero.junos.pulse.android.session;

import android.os.Message;

import java.util.TimerTask;

/**
 * A Timer task used to retry connect operation when URS is in progress.
 *
 */
final class RetryTask extends TimerTask {
    final Session session;

    RetryTask(Session session) {
        super();
        this.session = session;
    }

    /**
     * Run the retry operation.
     */
    @Override
    public final void run() {
        // With no handler no retry happens. Message 2 makes handleMessage call connect() again.
        if(session.handler != null){
            Message msg = session.handler.obtainMessage(2, 0, 0, null);
            msg.sendToTarget();
        }
    }
}
