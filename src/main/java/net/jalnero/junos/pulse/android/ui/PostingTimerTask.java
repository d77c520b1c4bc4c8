/*
 * Timer task that, on each run, posts the activity's refresh runnable to its handler, so the
 * refresh runs on the handler's thread instead of the timer's.
 */
package net.jalnero.junos.pulse.android.ui;

import java.util.TimerTask;

final class PostingTimerTask extends TimerTask {
    final RSASecurIDActivity activity;
    PostingTimerTask(RSASecurIDActivity activity) {
        super();
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.handler.post(activity.refreshRunnable);
    }
}
