package net.jalnero.junos.pulse.android.session;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.util.AppLog;
import net.jalnero.junos.pulse.android.util.NetUtil;
import net.jalnero.xplatform.SessionParameters;

/**
 * Models a connection to a host. The Session object manages the connection
 * status and store visible bookmark.
 *
 * Session object store the visible bookmarks whenever a background session task
 * succeeds. Once all session task complete, Session notify all added
 * SessionListener the final connect or disconnect status.
 *
 */
public final class Session implements Handler.Callback {

    public static final int STATE_IDLE = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_DISCONNECTING = 2;
    public static final int STATE_CERT_UNTRUSTED = 3;

    private static final int RESULT_OK = 0;
    private static final int RESULT_RETRY = 1;
    private static final int RESULT_FAILED = 2;
    private static final int RESULT_CANCELLED = 1;
    private static final int RESULT_TIMEOUT = 2;

    private static final int MAX_RETRIES     = 6;         // Max retries.
    private static final int MAX_RETRY_SECONDS = 10;      // Retry 10 seconds later.

    // Connect and read timeouts in ms
    private final int CONNECT_TIMEOUT_MS = 15*1000;
    private final int READ_TIMEOUT_MS = 15*1000;

    private String cookie;
    private String host;
    private String resolvedHost;

    private int state;
    private ArrayList listeners;
    ArrayList pendingTasks;
    private SessionParameters sessionParameters;
    Handler handler = null;
    private String userAgent = null;
    private int retryCount = 0;
    private Timer retryTimer = null;

    public Session(String host, String userAgent) {
        this.host = host;
        this.resolvedHost = host;
        state = Session.STATE_IDLE;
        pendingTasks = new ArrayList();
        sessionParameters = new SessionParameters();
        this.userAgent = userAgent;
        listeners = new ArrayList();
        try {
            handler = new Handler(this);
        } catch (Exception e) {
            handler = null;
        }
        retryCount = 0;
    }

    @SuppressWarnings("deprecation")
    static boolean verifyCertHostname(Session session) {
        try {
            String uriStr = session.host;
            String urlStr = (uriStr.startsWith("https")) ? uriStr : ("https://" + uriStr);
            HttpsURLConnection conn = (HttpsURLConnection) new URL(urlStr).openConnection();
            conn.setHostnameVerifier(new android.net.http.CertHostnameVerifier());
            conn.setConnectTimeout(session.CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(session.READ_TIMEOUT_MS);
            conn.getInputStream();

        } catch (MalformedURLException exception) {
            AppLog.logDebug("CertHostname not verified " + exception.getMessage());
            return false;
        } catch (IOException exception) {
            AppLog.logDebug("CertHostname not verified " + exception.getMessage());
            return false;
        }
        AppLog.logDebug("CertHostname verified ");
        return true;
    }

    private String getCookie() {
        return this.cookie;
    }

    private void drainTasks() {
        while (pendingTasks.size() > 0) {
            SessionTask task = (SessionTask) pendingTasks.get(0);
            task.fetch();
        }
    }

    /**
     * Return the SessionParameters associated with this session.
     *
     * @return the SessionParameters
     */
    public final SessionParameters getSessionParameters() {
        return this.sessionParameters;
    }

    /**
     * Abort the current session with given reason. 
     *
     * @param reason - the reason for abort
     */
    public final synchronized void abort(int reason) {
        pendingTasks.clear();
        if(handler != null){
            Message msg = handler.obtainMessage(1, reason, 0, null);
            msg.sendToTarget();
        }
    }

    /**
     * Set the cookie to be used in subsequent connection calls for this session
     * and persist to the CookeManager.
     *
     * @param cookie - the cookie to be set
     */
    public final void setCookie(String cookie) {
        this.cookie = cookie;
        CookieManager manager = CookieManager.getInstance();
        String[] cookies = getCookies();
        String httpsHostStr = NetUtil.isIpv6Address(this.host) ? "https://[" + this.host + "]/" : "https://" + this.host + "/";
        String httpsHostname = buildUrl("/");
        for (String c : cookies) {
            manager.setCookie(httpsHostStr, c + "; path=/; secure");
            manager.setCookie(httpsHostname, c + "; path=/; secure");
        }
    }

    /**
     * Add a listener to this session.
     *
     * @param listener to add
     */
    public final void addListener(SessionListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Adds a task to the session task queue.
     *
     * @param task to add to the queue
     */
    public final synchronized void addTask(SessionTask task) {
        pendingTasks.add(task);
    }

    /**
     * Returns the name of the host with which this session connects.
     *
     * @return the host name
     */
    public final String getHost() {
        return this.host;
    }

    /**
     * Compose the URL from hostname supplied and the path. If the host is an
     * IPv6 address, the address is enclosed in square brackets.
     *
     * @param path to compose the URL
     * @return the URL composed of the host and the path
     */
    public final String buildUrl(String path) {
        String url;
        if(NetUtil.isIpv6Address(resolveHost())) {
            url = "https://[" + resolveHost() + "]" + path;
        } else {
            url = "https://" + resolveHost() + path;
        }
        return url;
    }

    /**
     * Removes a listener from this session.
     *
     * @param listener to remove
     */
    public final void removeListener(SessionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Removes this task from the session task queue.
     *
     * @param task to remove from the queue
     */
    public final synchronized void removeTask(SessionTask task) {
        pendingTasks.remove(task);
        if (pendingTasks.size() == 0 && handler != null) {
            Message msg = handler.obtainMessage(1, Session.RESULT_OK, 0, null);
            msg.sendToTarget();
        }
    }

    /**
     * Resolves this session's host name and store the value.
     *
     * The lookup is only done while the stored value still equals the host
     * name, i.e. while it has not been resolved yet.
     * @return the resolved address, or the host name if it could not be resolved
     */
    public final String resolveHost() {
        if (resolvedHost.equals(this.host)) {
            try {
                InetAddress[] addrs = InetAddress.getAllByName(host);
                for (InetAddress addr : addrs) {
                    if (addr instanceof Inet4Address) {
                        resolvedHost = addr.getHostAddress();
                        AppLog.logError2("Host " + host + " resolved to " + resolvedHost);
                        break;
                    } else {
                        resolvedHost = addr.getHostAddress();
                        AppLog.logError2("Host " + host + " resolved to a non-IPv4 address " + resolvedHost);
                    }
                }
            } catch (UnknownHostException e) {
                AppLog.logError2("getAllByName failed to resolve: " + host + " Exception: " + e);
            }
        }
        return resolvedHost;
    }

    /**
     * Compose a URLConnection based on the host and the path supplied, with
     * connect and read timeout set to 15 seconds when unset. The session
     * cookie, if any, is set in the Connection.
     *
     * @param path to compose the URL connection with
     * @return the URLConnection for this host and path
     * @throws IOException if fail to establish the connection
     */
    public final URLConnection openConnection2(String path) throws IOException {
        String url = buildUrl(path);
        URLConnection conn = new URL(url).openConnection();
        if (conn.getConnectTimeout() == 0) {
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        }
        if (conn.getReadTimeout() == 0) {
            conn.setReadTimeout(READ_TIMEOUT_MS);
        }
        if (this.cookie != null) {
            conn.setRequestProperty("Cookie", this.cookie);
        }
        if (this.userAgent != null) {
          conn.setRequestProperty("User-Agent", this.userAgent);
        }

        // Sending Host header
        if (!TextUtils.isEmpty(this.host)) {
            conn.setRequestProperty("Host", this.host);
        }
        ((HttpURLConnection)conn).setInstanceFollowRedirects(false);
        return conn;
    }

    /**
     * Return the cookies from this session.
     *
     * @return the cookie string associated with the session
     */
    public final String[] getCookies() {
        String[] cookieparts = null;
        if (this.cookie != null) {
            cookieparts = this.cookie.split(";");
            for (int i = 0; i < cookieparts.length; i++) {
                cookieparts[i] = cookieparts[i].trim();
            }
        }
        return cookieparts;
    }

    /**
     * Perform the connect operation on the session. This will start a thread to
     * connect to the host and notify all interested listeners of the result.
     *
     * @return true if the operation has been initiated successfully, false
     *         otherwise
     */
    public final boolean connect() {
        if (this.state != Session.STATE_IDLE)
            return false;
        else {
            this.state = this.STATE_CONNECTING;
            new Thread(new ConnectTask(this, this)).start();
            return true;
        }
    }

    /**
     * Performs the logout operation on the session. This will start a thread to
     * logout from the server and notify all interested listeners of the result.
     *
     * @return true if the operation has been initiated successfully, false
     *         otherwise
     */
    public final boolean logout() {
        if (this.state != Session.STATE_IDLE)
            return false;
        else {
            if (retryTimer != null) {
                retryTimer.cancel();
            }
            this.state = this.STATE_DISCONNECTING;
            new Thread(new LogoutTask(this, this)).start();
            return true;
        }
    }

    /**
     * Loads persisted sessionParameters into current sessionParameters.
     *
     * @return true if operation is successful else false otherwise.
     */
    public final boolean restoreSession() {
        return (sessionParameters==null)
                ? false
                : sessionParameters.restoreParameters();
    }

    /*
     * This is called after some session connect task has completed or failed.
     * Restart the connect if we are in the process of a URS change.
     */
    @Override
    public final boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            boolean sendNotify = false;
            ArrayList localListeners = new ArrayList(listeners);
            if (this.state == Session.STATE_CONNECTING) {
                this.state = this.STATE_IDLE;
                // If success and URS is in progress, re-do connect.
                if ((msg.arg1 != Session.RESULT_OK) ||
                        (sessionParameters.getURSInProgress() == false)) {
                    retryCount = 0;
                    sendNotify = true;
                } else {
                    if (retryCount < MAX_RETRIES) {
                        // Start retry timer.
                        retryTimer = new Timer();
                        retryTimer.schedule(new RetryTask(this), MAX_RETRY_SECONDS*1000);
                        if (retryCount <= 0)
                            sendNotify = true;
                        retryCount++;
                    } else { // Retry has timed out. Error out.
                        sessionParameters.setURSInProgress(false);
                        retryCount = 0;
                        sendNotify = true;
                    }
                }
                if(sendNotify) {
                    Iterator i = localListeners.iterator();
                    while(i.hasNext()) {
                        SessionListener l = (SessionListener) i.next();
                        l.onConnected(this, msg.arg1);
                    }
                }
            } else if (this.state == Session.STATE_DISCONNECTING) {
                this.state = this.STATE_IDLE;
                sessionParameters.setURSInProgress(false);
                retryCount = 0;
                this.cookie = null;
                Iterator i = localListeners.iterator();
                while(i.hasNext()) {
                    SessionListener l = (SessionListener) i.next();
                    l.onDisconnected(this, msg.arg1);
                }
            }
        } else if (msg.what == 2) { // Retry the earlier URS operation.
            // Should be in STATE_IDLE state.
            connect();
        }
        return true;
    }
}
