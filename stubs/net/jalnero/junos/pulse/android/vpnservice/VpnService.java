/*
 * Stand-in for the SSL-VPN tunnel engine, which is not part of this source (it ran the gateway's
 * data channel natively). It answers the tunnel binder so the screens and services run: the
 * device reports that it cannot carry the tunnel, a start is refused and ends the session at
 * once, and the state stays disconnected (7).
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class VpnService {
    private static final int STATE_DISCONNECTED = 7;
    private static final int START_REFUSED = -1;
    private final RemoteCallbackList<IVpnInterfaceCallback> callbacks = new RemoteCallbackList<IVpnInterfaceCallback>();
    private String host = "";

    public void onCreate(Context context, Service owner) {
    }

    public IBinder onBind(Intent intent) {
        return new IVpnInterface$Stub() {
            public Intent callKnoxPrepare(String value, boolean flag) { return null; }
            public void delayedDisconnect(int delay) { }
            public int getIpAddr() { return 0; }
            public int getRx() { return 0; }
            public long getStartTime() { return 0; }
            public int getState() { return STATE_DISCONNECTED; }
            public int getTx() { return 0; }
            public boolean isVpnCapable() { return false; }
            public void protect(int socket) { }
            public void registerCallback(IVpnInterfaceCallback callback) { callbacks.register(callback); }
            public void unregisterCallback(IVpnInterfaceCallback callback) { callbacks.unregister(callback); }
            public void setHasPerAppVpn() { }
            public void startReconnect(int value, boolean flag) { refuse(); }
            public int startVpn(String server, String second, String third) { return start(server); }
            public int startVpnEx(String server, String second, String third, String fourth, boolean a, boolean b) { return start(server); }
            public int startVpnFIPS(String server, String second, String third) { return start(server); }
            public int stopVpn() { return 0; }
            public int tearDownTunnel() { return 0; }
        };
    }

    private int start(String server) {
        host = server == null ? "" : server;
        refuse();
        return START_REFUSED;
    }

    private void refuse() {
        for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                callbacks.getBroadcastItem(i).vpnSessionEnded(START_REFUSED);
            } catch (RemoteException e) {
                // the caller has gone
            }
        }
        callbacks.finishBroadcast();
    }

    public void onDestroy() {
        callbacks.kill();
    }

    public void onLowMemory() {
    }

    public void stopVpnImpl() {
    }

    public int getIVEHostIP() {
        return 0;
    }

    public String getHost() {
        return host;
    }
}
