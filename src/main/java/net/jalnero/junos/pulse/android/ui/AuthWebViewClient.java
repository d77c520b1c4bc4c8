/*
 * Drives the EmailActivity web view. It shows the progress dialog during page loads and closes the
 * activity when a page under the session's server URL finishes or any load fails. It prompts for
 * HTTP credentials through AuthSubmitListener and AuthCancelListener, and lets TLS errors through
 * only for the session's certificate. suppress() is one-way, since nothing here clears the flag,
 * so afterwards the progress dialog and the credential prompt stay hidden.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.http.SSLUtilities;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class AuthWebViewClient extends WebViewClient {
	final EmailActivity activity;
	/**
	 * Set only by suppress(). While it is true, the page callbacks skip the progress dialog and
	 * focus handling, and the auth prompt is built but not shown.
	 */
	private boolean suppressed = false;
	
	
	private AuthWebViewClient(EmailActivity activity) {
		this.activity = activity;
	}


	AuthWebViewClient(EmailActivity activity, byte unused) {
		this(activity);
	}
	
	
	public void suppress()
	{
		this.suppressed = true;
	}


	public final void onPageFinished(WebView view, String url) {
    	String server = EmailActivity.getSessionState(activity).getServerUrl();
		if (server != null) {
			FileLogger.logDebug(server);
			FileLogger.logDebug(url);
			// This is a prefix match, not equality: any page whose URL begins with the session's
			// server URL counts as a lost session, so the session is reset and the activity
			// closes.
			if (url.startsWith(server)) {
				view.setVisibility(View.GONE);
				EmailActivity.resetSession(activity);
				Toast.makeText(activity, activity.getString(R.string.lost_session), Toast.LENGTH_LONG).show();
				activity.finish();
			}
		}
		if (view.getVisibility() == View.GONE) {
			view.setVisibility(View.VISIBLE);
		}
		if (!suppressed) {
			activity.progressDialog.hide();
			activity.webView.requestFocusFromTouch();
			super.onPageFinished(view, url);
		}
	}
	
	
	public final void onPageStarted(WebView view, String url, Bitmap favicon) {
		// While synchronizing, a positive sum of the controller's retry count and port ends the
		// callback early, so no progress dialog appears for that load. A RemoteException from the
		// controller is logged and the normal path runs.
		if (EmailActivity.getSessionState(activity).isSynchronizing()) {
			try {
				if (activity.controller != null && (activity.controller.getRetryCount()
						+ activity.controller.getPort()) > 0) {
					activity.getPulseApplication();
					return;
				}
			} catch (RemoteException e) {
			    FileLogger.logError(e);
			}
		}
		if (!suppressed) {
			activity.progressDialog.show();
			super.onPageStarted(view, url, favicon);
		}
	}
	
	
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    	Toast.makeText(activity, description, Toast.LENGTH_LONG).show();
    	// The description is both shown and reported, and then the activity closes on any load
    	// error.
    	ErrorReporter.reportError(description, 1, activity,
                EmailActivity.getSessionState(activity));
    	activity.finish();
    }
	
	
	public final void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
		LayoutInflater factory = LayoutInflater.from(activity);
		final AlertDialog dialog = new AlertDialog.Builder(activity).create();
		dialog.setTitle(R.string.app_name);
		View auth = factory.inflate(R.layout.autentication_dialog, null);
		final EditText usernameField = (EditText) auth.findViewById(R.id.username);
		final EditText passwordField = (EditText) auth.findViewById(R.id.password);
		Button submit = (Button) auth.findViewById(R.id.submit);
		submit.setOnClickListener(new AuthSubmitListener(this, handler, usernameField, passwordField, dialog));
		dialog.setView(auth);
		dialog.setOnCancelListener(new AuthCancelListener(this, handler, dialog));
		// The dialog and its listeners are built even when suppressed, but the dialog is shown
		// only when not suppressed.
		if (!suppressed) {
			dialog.show();
		}
	}
	
	
	public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        SslCertificate cert = error.getCertificate();
        String errorCert = cert == null ? "" : cert.toString();
        SslCertificate sessionCert = SSLUtilities.getSessionSslCert();
        String vpnCert = sessionCert != null ? sessionCert.toString() :
            PreferenceStore.getVpnSessionSslCert();
        
        // The live session certificate is preferred over the stored one, and its X509 form is
        // compared too where it has one. Without either, default handling applies.
        if (!TextUtils.isEmpty(vpnCert))
        {
            // Both checks must pass: the certificate strings must be equal, and SSLUtilities must
            // also accept the error's certificate. Otherwise the load is cancelled.
            if (!errorCert.equals(vpnCert) || !SSLUtilities.matchesSessionCert(cert))
            {
                FileLogger.logError("Disconnecting due to invalid certificate");
                handler.cancel();
                activity.getPulseApplication();
            }
            else
            {
                handler.proceed();
            }
        }
        else
        {
            FileLogger.logDebug("No certificate was stored for comparison. Using default handling ...");
            // The default WebViewClient handling cancels the load.
            super.onReceivedSslError(view, handler, error);
        }
    }

}
