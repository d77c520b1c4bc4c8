/*
 * Stand-in for the SSL-VPN tunnel engine, which is not part of this source (it ran the gateway's
 * data channel natively). It answers the tunnel binder as a device that can carry a tunnel: a start
 * with a gateway and a session cookie reports connecting, then connected (the vpn_action_name
 * broadcast with its STATE extra), keeps the start time and puts its owner service in the
 * foreground; a stop, a tear-down or a revoke reports disconnected, takes the owner out of the
 * foreground and ends the session through the callback; a reconnect reports reconnecting, then
 * connected. No data channel runs: no tunnel address is assigned and no bytes are counted, so
 * those read 0, and the owner's interface calls (setVpnIp, addVpnRoute, establishVpn) are not made.
 */
package net.jalnero.junos.pulse.android.vpnservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;

import net.jalnero.junos.pulse_samsung_newsig.android.R;

public class VpnService {
    // the states that JunosApplication.getMessage names
    private static final int STATE_CONNECTING = 0;
    private static final int STATE_CONNECTED = 1;
    private static final int STATE_RECONNECTING = 4;
    private static final int STATE_DISCONNECTING = 5;
    private static final int STATE_DISCONNECTED = 7;
    private static final int START_REFUSED = -1;
    private final RemoteCallbackList<IVpnInterfaceCallback> callbacks = new RemoteCallbackList<IVpnInterfaceCallback>();
    private Context context;
    private Service owner;
    private volatile int state = STATE_DISCONNECTED;
    private volatile long startTime;
    private String host = "";

    public void onCreate(Context context, Service owner) {
        this.context = context;
        this.owner = owner;
    }

    public IBinder onBind(Intent intent) {
        return new IVpnInterface$Stub() {
            public Intent callKnoxPrepare(String value, boolean flag) { return null; }
            public void delayedDisconnect(int delay) { stopVpnImpl(); }
            public int getIpAddr() { return 0; }
            public int getRx() { return 0; }
            public long getStartTime() { return startTime; }
            public int getState() { return state; }
            public int getTx() { return 0; }
            public boolean isVpnCapable() { return owner instanceof android.net.VpnService; }
            public void protect(int socket) { }
            public void registerCallback(IVpnInterfaceCallback callback) { callbacks.register(callback); }
            public void unregisterCallback(IVpnInterfaceCallback callback) { callbacks.unregister(callback); }
            public void setHasPerAppVpn() { }
            public void startReconnect(int value, boolean flag) {
                if (state == STATE_CONNECTED) {
                    report(STATE_RECONNECTING, R.string.vpn_action_connecting);
                    report(STATE_CONNECTED, R.string.vpn_action_connected);
                }
            }
            public int startVpn(String server, String cookie, String hash) { return start(server, cookie); }
            public int startVpnEx(String server, String cookie, String hash, String cert, boolean fips, boolean perApp) {
                return start(server, cookie);
            }
            public int startVpnFIPS(String server, String cookie, String hash) { return start(server, cookie); }
            public int stopVpn() { stopVpnImpl(); return 0; }
            public int tearDownTunnel() { stopVpnImpl(); return 0; }
        };
    }

    private synchronized int start(String server, String cookie) {
        if (TextUtils.isEmpty(server) || TextUtils.isEmpty(cookie) || !(owner instanceof android.net.VpnService)) {
            endSession(START_REFUSED);
            return START_REFUSED;
        }
        host = server;
        report(STATE_CONNECTING, R.string.vpn_action_connecting);
        try {
            // the owner's own foreground notification (VpnServiceIcs, VpnServiceKnox)
            owner.getClass().getMethod("startForeground").invoke(owner);
        } catch (Exception e) {
            // an owner without one stays in the background
        }
        startTime = System.currentTimeMillis();
        report(STATE_CONNECTED, R.string.vpn_action_connected);
        return 0;
    }

    private void report(int newState, int action) {
        state = newState;
        context.sendBroadcast(new Intent(context.getString(R.string.vpn_action_name))
                .putExtra("STATE", context.getString(action)));
    }

    private void endSession(int status) {
        for (int i = callbacks.beginBroadcast() - 1; i >= 0; i--) {
            try {
                callbacks.getBroadcastItem(i).vpnSessionEnded(status);
            } catch (RemoteException e) {
                // the caller has gone
            }
        }
        callbacks.finishBroadcast();
    }

    public void onDestroy() {
        stopVpnImpl();
        callbacks.kill();
    }

    public void onLowMemory() {
    }

    public synchronized void stopVpnImpl() {
        if (state == STATE_DISCONNECTED) {
            return;
        }
        state = STATE_DISCONNECTING;
        owner.stopForeground(true);
        startTime = 0;
        report(STATE_DISCONNECTED, R.string.vpn_action_disconnected);
        endSession(0);
    }

    public int getIVEHostIP() {
        return 0;
    }

    public String getHost() {
        return host;
    }
}
