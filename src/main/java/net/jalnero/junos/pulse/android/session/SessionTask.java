package net.jalnero.junos.pulse.android.session;

import android.net.http.SSLUtilities;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import net.jalnero.junos.pulse.android.util.AppLog;

/**
 * Models a task to be performed on a connected or connecting Session. The task runs in the same
 * thread of Session object's connect thread 
 *
 */
public abstract class SessionTask {
    /**
     * Paths relative to the host; buildUrl adds the scheme and the resolved address.
     */
    protected static final String MOBILE_PARAMS_PATH = "/dana/home/mobile_params.cgi";
    protected static final String STARTER_PATH = "/dana/home/starter.cgi";
    protected static final String INDEX_MOBILE_PATH = "/dana/home/index_mobile_webkit.cgi";
    protected static final String INDEX_PATH = "/dana/home/index.cgi";
    protected static final String WEBBOOKMARKS_MOBILE_PATH = "/dana/home/webbookmarks_mobile_webkit.cgi";
    protected static final String AM_PARAMS_PATH = "/dana/home/am_params.cgi?am=nc";
    protected static final String LOGOUT_PATH = "/dana-na/auth/logout.cgi";
    protected static final String END_SESSION_PATH = "/dana-na/auth/end-session.cgi";
    protected static final String ROOT_PATH = "/";

    private static final int BUFFER_SIZE = 4096;
    private static final String SESSION_TAG = "Session";

    protected String path;
    protected Session session;

    /**
     * Construct a session task to perform the operation specified by path.
     *
     * @param ses - the session to perform the task
     * @param path to perform the task
     */
    public SessionTask(Session ses, String path) {
        this.path = path;
        this.session = ses;
    }

    /**
     * Performs the fetch operation to the supplied path.
     */
    final void fetch() {
        HttpURLConnection conn = null;
        SSLUtilities.trustUserAllowedHttpsCertificates(null);
        // For error statuses such as 404, getInputStream throws FileNotFoundException; status then
        // stays 404, which triggers the subclasses' 404 fallbacks.
        int status = HttpURLConnection.HTTP_NOT_FOUND;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            conn = (HttpURLConnection) session.openConnection2(this.path);
            if (conn instanceof HttpsURLConnection) {
                // The URL carries the resolved address; check the certificate against the host name.
                ((HttpsURLConnection) conn).setHostnameVerifier(new HostnameVerifier() {
                    @SuppressWarnings("deprecation")
                    @Override
                    public boolean verify(String hostname, SSLSession sslSession) {
                        return new android.net.http.CertHostnameVerifier().verify(session.getHost(), sslSession);
                    }
                });
            }
            InputStream instream = conn.getInputStream();

            // Checked after the handshake and before reading. abort reports 3 and all WebView
            // cookies are removed. Returning skips removeTask, since abort already cleared the
            // queue.
            if(!SSLUtilities.isCertTrusted()) {
                AppLog.logError2("Server X509Certificate is not trusted. Disconnecting session");
                SSLUtilities.clearSessionCert();
                session.abort(Session.STATE_CERT_UNTRUSTED);
                CookieManager.getInstance().removeAllCookie();
                return;
            }
            int len = 0;
            byte[] buffer = new byte[BUFFER_SIZE];
            // Reads until -1; a read of 0 bytes just loops.
            do {
                len = instream.read(buffer);
                if (len > 0) {
                    buf.write(buffer, 0, len);
                }
            } while (len >= 0);
            status = conn.getResponseCode();
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            AppLog.logDebugWithThrowable(e.getMessage(), e);
            // Any other I/O error aborts with reason 2. abort clears the queue, so skipping
            // removeTask still ends the drain loop.
            session.abort(2);
            return;
        }
        // Only a 302 goes to onRedirect, and never for the root path. The path is compared by
        // reference, so only the ROOT_PATH constant itself matches.
        if (status == HttpURLConnection.HTTP_MOVED_TEMP && this.path != ROOT_PATH) {
            this.onRedirect(conn);
        } else {
            this.onResponse(status, buf.toByteArray());
        }
        // Runs after the handler so tasks queued there keep the queue non-empty.
        session.removeTask(this);
    }
    /**
     * Event to notify subclass of non-redirection HTTP response.
     *
     * @param status code received.
     * @param buffer - buffer containing byte stream read.
     */
    protected abstract void onResponse(int status, byte[] buffer);

    /**
     * Event to notify subclass of redirection.
     *
     * @param conn - the HttpURLConnection object on which the connection has
     *            been established.
     */
    protected void onRedirect(HttpURLConnection conn) {
        // A missing Location or a welcome.cgi target aborts with reason 1. Any other redirect is
        // ignored and the chain goes on with whatever is queued.
        String header = conn.getHeaderField("Location");
        if ((header == null) || (header.contains("welcome.cgi"))) {
            session.abort(1);
        }
    }
}
