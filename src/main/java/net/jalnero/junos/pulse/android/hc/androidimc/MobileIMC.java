package net.jalnero.junos.pulse.android.hc.androidimc;

import android.os.Build;

import net.jalnero.junos.pulse.android.util.FileLogger;

import org.c.a.a.a_2;
import org.c.a.a.b;
import org.c.a.a.c;

/**
 * The Android integrity measurement collector that the NAR client loads by name: at the start of
 * each handshake it sends the device's measurements ("name=value" lines: platform, OS release and
 * level, model, rooted) to the gateway as one message of its type, and subscribes to that type for
 * the gateway's answers.
 */
public final class MobileIMC implements a_2 {

    /** The message type of the measurements: vendor 0 (TCG), subtype 1 (operating system). */
    static final long MESSAGE_TYPE = 1L;

    private c tncc;

    @Override
    public void a(c tncc) throws org.c.a.b {
        this.tncc = tncc;
        tncc.a(new long[] {MESSAGE_TYPE});
    }

    @Override
    public void a() {
        tncc = null;
    }

    @Override
    public void a(b connection, long state) {
        FileLogger.logDebug("MobileIMC: connection state " + state);
    }

    @Override
    public void b(b connection) throws org.c.a.b {
        connection.a(MESSAGE_TYPE, measurements().getBytes());
    }

    @Override
    public void a(b connection, long messageType, byte[] message) {
        FileLogger.logDebug("MobileIMC: gateway message " + new String(message));
    }

    @Override
    public void a(b connection) {
    }

    static String measurements() {
        return "platform=Android\n"
                + "os_release=" + Build.VERSION.RELEASE + "\n"
                + "os_level=" + Build.VERSION.SDK_INT + "\n"
                + "model=" + Build.MODEL + "\n"
                + "rooted=" + DeviceStateHelper.isRooted() + "\n";
    }
}
