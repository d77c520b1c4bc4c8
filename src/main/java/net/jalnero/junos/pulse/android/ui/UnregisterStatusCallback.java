/*
 * Feedback listener for the unregister screen. Each status string it receives goes to a new
 * UnregisterStatusTask, which is built and posted to the UI thread while the screen's lock is
 * held.
 */
package net.jalnero.junos.pulse.android.ui;

import net.jalnero.junos.pulse.android.aidl.FeedbackListenerStub;

final class UnregisterStatusCallback extends FeedbackListenerStub {
    final UnregisterHomeScreen screen;

    UnregisterStatusCallback(UnregisterHomeScreen screen) {
        this.screen = screen;
    }

    @Override
    public final void onFeedback(String status) {
        synchronized (this.screen.lock) {
            this.screen.runOnUiThread(new UnregisterStatusTask(this.screen, status));
        }
    }
}
