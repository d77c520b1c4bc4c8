/*
 * Handles one status report for the unregister screen in two stages. The constructor runs on the
 * reporting thread and may end the flow, and run() later redraws the view on the UI thread.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.RemoteException;
import android.text.TextUtils;

final class UnregisterStatusTask implements Runnable {
    final UnregisterHomeScreen screen;

    public UnregisterStatusTask(UnregisterHomeScreen screen2, String str) {
        this.screen = screen2;
        synchronized (this.screen.lock) {
            try {
                // A null or empty status unregisters the screen's feedback listener and finishes
                // the screen. If the unregister call throws a RemoteException, finish() is
                // skipped.
                if (TextUtils.isEmpty(str)) {
                    this.screen.remoteRegistrar.unregisterFeedbackListener(this.screen.serviceCallback);
                    this.screen.finish();
                }
            } catch (RemoteException e) {
            }
        }
    }

    @Override
    public final void run() {
        synchronized (this.screen.lock) {
            this.screen.refreshView(false);
        }
    }
}
