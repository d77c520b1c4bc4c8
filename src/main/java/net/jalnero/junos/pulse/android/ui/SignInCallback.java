/*
 * Scan listener given to the service during sign-in. Each event becomes a message on the
 * activity's messageHandler. Progress and error events use the code chosen at construction, while
 * found and lost events use the fixed codes 0 and 2. Progress and error events also post a
 * runnable to uiHandler that hides the progress dialog.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.RemoteException;

import net.jalnero.junos.pulse.android.aidl.ScanListenerStub;

/**
 * General-purpose callback set to run on the service.
 * It is given a message which indicates what to do upon
 * completion of type other than progress.
 *
 */
class SignInCallback extends ScanListenerStub {
    SignInActivity activity;
    int messageWhat;

    SignInCallback(SignInActivity activity, int messageWhat) {
        this.activity = activity;
        this.messageWhat = messageWhat;
    }

    @Override
    public void onProgress(int progress, int max) {
        // Progress and max travel as arg1 and arg2 of the message.
        activity.messageHandler.sendMessage(
                activity.messageHandler.obtainMessage(messageWhat, progress, max));
        // Every progress event posts a hide, so the dialog stays hidden from the first progress
        // report onward.
        activity.uiHandler.post(new SignInProgressHideRunnable(this));
    }

    @Override
    public void onFound(String scan) {
        activity.messageHandler.sendMessage(
                activity.messageHandler.obtainMessage(
                        0, scan));
    }

    @Override
    public void onError(int error, int flags) throws
            RemoteException {
        activity.messageHandler.sendMessage(
                activity.messageHandler.obtainMessage(
                        messageWhat, error, flags));
        // After an error, the listener disconnects itself from the scan service before the dialog
        // is hidden.
        activity.scanService.disconnectProfile(this);
        activity.uiHandler.post(new SignInProgressHideAfterBindRunnable(this));
    }

    @Override
    public void onLost(String scan) {
        activity.messageHandler.sendMessage(
                activity.messageHandler.obtainMessage(
                        2, scan));
    }
}
