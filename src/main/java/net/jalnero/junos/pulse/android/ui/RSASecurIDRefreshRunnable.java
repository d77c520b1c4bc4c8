/*
 * Runnable that calls the SecurID activity's updateOtp each time it runs.
 */
package net.jalnero.junos.pulse.android.ui;

final class RSASecurIDRefreshRunnable implements Runnable {
    final RSASecurIDActivity activity;
    RSASecurIDRefreshRunnable(RSASecurIDActivity activity) {this.activity = activity;}
    @Override
    public final void run() {
        activity.updateOtp();
    }
}
