/*
 * Shows the activity's progress dialog when run, and does nothing if the dialog has not been
 * created yet.
 */
package net.jalnero.junos.pulse.android.ui;

final class ShowDialogRunnable implements Runnable {
    private final SignInActivity activity;
    ShowDialogRunnable(SignInActivity activity) {
        this.activity = activity;
    }
    public void run() {
        // show the ProgressDialog, only if not null
        if (activity.progressDialog != null) {
            activity.progressDialog.show();
        }
    }
}
