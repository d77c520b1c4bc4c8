/*
 * Hides the sign-in progress dialog, if one exists, when SignInCallback posts it after reporting
 * an error.
 */
package net.jalnero.junos.pulse.android.ui;

final class SignInProgressHideAfterBindRunnable implements Runnable {
    SignInCallback owner;
    SignInProgressHideAfterBindRunnable(SignInCallback own) {
        owner = own;
    }
    public void run() {
        if (owner.activity.progressDialog!= null) {
            owner.activity.progressDialog.hide();
        }
    }
}
