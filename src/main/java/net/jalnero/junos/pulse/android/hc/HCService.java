package net.jalnero.junos.pulse.android.hc;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * The host check service that the sign-in screen binds while the gateway checks the device. It is
 * driven by messages; message 4 (stop) ends it once the session is set up.
 */
public class HCService extends Service {

    public static final int MSG_STOP_SERVICE = 4;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STOP_SERVICE) {
                FileLogger.logDebug("HCService stop requested");
                stopSelf();
            } else {
                super.handleMessage(msg);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }
}
