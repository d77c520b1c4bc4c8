package net.jalnero.junos.pulse.android.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import net.jalnero.junos.pulse.android.aidl.JuniperServiceStub;

/**
 * The sign-in screen's binding to the security service, whose binder it keeps as the scan service.
 */
final class ServiceBinderConnection implements ServiceConnection {
    final SignInActivity activity;
    private boolean connected;

    ServiceBinderConnection(SignInActivity activity) {
        this.activity = activity;
    }

    final boolean isConnected() {
        return connected;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.scanService = JuniperServiceStub.asInterface(binder);
        connected = true;
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.scanService = null;
        connected = false;
    }
}
