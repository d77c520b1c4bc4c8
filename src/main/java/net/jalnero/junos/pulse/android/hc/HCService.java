package net.jalnero.junos.pulse.android.hc;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.webkit.CookieManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Locale;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.nar.android.AndroidNarClient;

/**
 * The host check service that the sign-in screen starts for the page that asked for a host check
 * ("url", with the page's "user_agent"). It runs the NAR client on its own thread and asks it to
 * start the handshake with the gateway, passing the page's DSPREAUTH and DSSIGNIN cookies; the
 * renewed DSPREAUTH goes back into the cookies, and the outcome (what = 2, arg1 the HTTP status,
 * arg2 the integrity result) to the client that registered with message 1. Message 4 (stop) ends
 * the NAR client and the service once the session is set up; a failed check ends them at once.
 */
public class HCService extends Service {

    public static final int MSG_REGISTER_CLIENT = 1;
    public static final int MSG_HANDSHAKE_DONE = 2;
    public static final int MSG_STOP_SERVICE = 4;

    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_STOP_SERVICE) {
                FileLogger.logDebug("HCService stop requested");
                stop();
            } else if (msg.what == MSG_REGISTER_CLIENT) {
                client = msg.replyTo;
                report();
            } else if (msg.what == MSG_HANDSHAKE_DONE) {
                outcome = Message.obtain(msg);
                report();
                // a failed check ends the host check: sign-in does not go on
                if (isRefused(msg)) {
                    stop();
                }
            } else {
                super.handleMessage(msg);
            }
        }
    };

    private final Messenger messenger = new Messenger(handler);

    private Messenger client;

    private Message outcome;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String url = intent == null ? null : intent.getStringExtra("url");
        if (url != null) {
            startHostCheck(url, intent.getStringExtra("user_agent"));
        }
        return START_NOT_STICKY;
    }

    private void startHostCheck(final String url, final String userAgent) {
        final String host = Uri.parse(url).getAuthority();
        final String[] args = {"ivehost", host, "user_agent", userAgent, "locale", Locale.getDefault().toString(),
                "home_dir", getFilesDir().getPath(), "Parameter0", ""};
        AndroidNarClient.appContext = getApplicationContext();
        new Thread(new Runnable() {
            public void run() {
                AndroidNarClient.toProperties(args);
            }
        }).start();
        new Thread(new Runnable() {
            public void run() {
                String cookies = CookieManager.getInstance().getCookie(url);
                String[] reply = sendAction("start", "", "User-Agent: " + userAgent, "IC=" + host,
                        "Cookie=" + cookie(cookies, "DSPREAUTH"), "DSSIGNIN=" + cookie(cookies, "DSSIGNIN"));
                int status = 500;
                int result = 4;
                try {
                    status = Integer.parseInt(reply[0]);
                    result = Integer.parseInt(reply[1]);
                    if (reply[2] != null && reply[2].length() > 0) {
                        CookieManager.getInstance().setCookie(url, "DSPREAUTH=" + reply[2]);
                    }
                } catch (RuntimeException e) {
                    FileLogger.logDebug("HCService: no handshake reply " + e);
                }
                handler.sendMessage(Message.obtain(null, MSG_HANDSHAKE_DONE, status, result));
            }
        }).start();
    }

    /** A handshake outcome the gateway did not answer (HTTP status in arg1) or that gave no access (integrity result 4 in arg2). */
    public static boolean isRefused(Message outcome) {
        return outcome.arg1 != 200 || outcome.arg2 == 4;
    }

    private void stop() {
        new Thread(new Runnable() {
            public void run() {
                sendAction("stop");
            }
        }).start();
        stopSelf();
    }

    private void report() {
        if (client != null && outcome != null) {
            try {
                client.send(Message.obtain(outcome));
            } catch (RemoteException e) {
                FileLogger.logDebug("HCService: sign-in has gone");
            }
        }
    }

    /** The value of the named cookie in a Cookie header, or "". */
    private static String cookie(String cookies, String name) {
        if (cookies != null) {
            for (String part : cookies.split(";")) {
                if (part.trim().startsWith(name + "=")) {
                    return part.trim().substring(name.length() + 1);
                }
            }
        }
        return "";
    }

    /** Sends an action with its lines to the NAR client's control port; returns its first reply lines. */
    private String[] sendAction(String action, String... lines) {
        String[] reply = new String[3];
        try {
            AndroidNarClient.openSocket();
            BufferedReader portFile = new BufferedReader(new InputStreamReader(openFileInput("narport.txt")));
            int port = Integer.parseInt(portFile.readLine().trim());
            portFile.close();
            Socket socket = new Socket("localhost", port);
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            out.println(action);
            for (String line : lines) {
                out.println(line);
            }
            out.flush();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            for (int i = 0; i < reply.length && lines.length > 0; i++) {
                reply[i] = in.readLine();
            }
            socket.close();
        } catch (IOException | InterruptedException | RuntimeException e) {
            FileLogger.logDebug("HCService: " + action + " failed " + e);
        }
        return reply;
    }
}
