/*
 * Runnable that UpdateStatusCallback posts to the UI thread after handling a status report. It
 * works only through that callback's activity.
 */
package net.jalnero.junos.pulse.android.ui;

final class UpdateStatusRunnable implements Runnable {
    final UpdateStatusCallback callback;

    UpdateStatusRunnable(UpdateStatusCallback updateStatusCallback) {
        this.callback = updateStatusCallback;
    }

    @Override
    public final void run() {
		callback.activity.getPulseApplication();
    }
}
