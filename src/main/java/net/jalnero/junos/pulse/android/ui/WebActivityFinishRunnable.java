/*
 * Runnable that finishes the web activity when it is run.
 */
package net.jalnero.junos.pulse.android.ui;

final class WebActivityFinishRunnable implements Runnable {
    final WebActivity activity;

    WebActivityFinishRunnable(WebActivity webActivity) {
        this.activity = webActivity;
    }

    @Override
    public final void run() {
        this.activity.finish();
    }
}
