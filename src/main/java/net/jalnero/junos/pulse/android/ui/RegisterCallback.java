/*
 * Service feedback listener for form-based registration. It forwards the result to the
 * registration activity's handler as a message, then unregisters itself from the controller.
 */
package net.jalnero.junos.pulse.android.ui;

import android.os.RemoteException;

import net.jalnero.junos.pulse.android.aidl.FeedbackListenerStub;

final class RegisterCallback extends FeedbackListenerStub {
    RegisterClickListener registerListener;
    boolean useNewFlow;

    RegisterCallback(RegisterClickListener registerListener, boolean useNewFlow) {
        this.registerListener = registerListener;
        this.useNewFlow = useNewFlow;
    }

    @Override
    public void onFeedback(String error) throws RemoteException {
        // Code 7 is sent only when the validation flow was requested and the static session flag
        // is still set when the feedback arrives; otherwise code 6 is sent. Either way the error
        // string, null on success, goes in msg.obj.
        if (useNewFlow && SecurityRegisterActivity.sessionActive) {
            registerListener.activity.handler.sendMessage(
                    registerListener.activity.handler.obtainMessage(
                            7, error));
        } else {
            registerListener.activity.handler.sendMessage(
                    registerListener.activity.handler.obtainMessage(
                            6, error));
        }
        registerListener.activity.controller.unregisterRegistrationListener(this);
    }
}
