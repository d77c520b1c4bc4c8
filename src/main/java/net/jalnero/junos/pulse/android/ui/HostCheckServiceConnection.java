package net.jalnero.junos.pulse.android.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import net.jalnero.junos.pulse.android.hc.HCService;
import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * The sign-in screen's binding to the host check service: its messenger is kept for the screen,
 * and the screen's own messenger is registered with the service for the handshake's outcome.
 */
final class HostCheckServiceConnection implements ServiceConnection {
    final SignInActivity activity;
    private boolean connected;

    HostCheckServiceConnection(SignInActivity activity) {
        this.activity = activity;
    }

    final boolean isConnected() {
        return connected;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        SignInActivity.serviceMessenger = new Messenger(binder);
        connected = true;
        // the service answers with the handshake's outcome
        SignInActivity.clientMessenger = new Messenger(new HostCheckResultHandler(activity));
        Message register = Message.obtain(null, HCService.MSG_REGISTER_CLIENT);
        register.replyTo = SignInActivity.clientMessenger;
        try {
            SignInActivity.serviceMessenger.send(register);
        } catch (RemoteException e) {
            FileLogger.logDebug("host check service has gone");
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        SignInActivity.serviceMessenger = null;
        connected = false;
    }
}
