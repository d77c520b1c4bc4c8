package net.jalnero.junos.pulse.android.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The sign-in screen's binding to the host check service: its messenger is kept for the screen.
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
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        SignInActivity.serviceMessenger = null;
        connected = false;
    }
}
