/*
 * Posted by SignInCallback on every progress event; it does nothing when the activity has no
 * progress dialog.
 */
package net.jalnero.junos.pulse.android.ui;

/**
 * Simply hides the progress dialog.
 *
 */
final class SignInProgressHideRunnable implements Runnable {
    SignInCallback owner;
    SignInProgressHideRunnable(SignInCallback own) {
        owner = own;
    }
    public void run() {
        if (owner.activity.progressDialog!= null) {
            owner.activity.progressDialog.hide();
        }
    }
}
