/*
 * Sends a client-certificate authentication request and loads the resulting URL in the sign-in
 * activity's WebView. When the request gives no URL, the original URL is loaded instead. On any
 * exception it logs the error, shows a toast unless kiosk mode is on, and reports the error. It
 * then hides the progress dialog, makes the profile spinner clickable again, and sets the VPN
 * service's auth-failure text and status. All inputs come from the constructor fields and the
 * owning SignInActivity.
 */
package net.jalnero.junos.pulse.android.ui;

import android.text.TextUtils;
import android.widget.Toast;

import java.security.PrivateKey;
import java.security.cert.Certificate;

import net.jalnero.junos.pulse.android.certhttp.CertificateHttpClient;
import net.jalnero.junos.pulse.android.error.ErrorReporter;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Performs a certificate authentication request and loads
 * the resulting URL in the sign-in WebView.
 *
 */
class CertificateSignInRunnable implements Runnable {
    SignInActivity activity;
    
    String url;
    String authUser;
    PrivateKey privateKey;
    Certificate[] certificateChain;
    String sessionId;

    CertificateSignInRunnable(SignInActivity activity,
    String url, String authUser, PrivateKey privateKey,
    Certificate[] certificateChain, String sessionId) {
        this.activity = activity;
        this.url = url;
        this.authUser = authUser;
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.sessionId = sessionId;
    }

    public void run() {
        try {
            // The second argument is true only when authUser is non-empty. The request carries the
            // WebView's own user-agent string, plus the session id and key material given at
            // construction.
            String useUrl = (new CertificateHttpClient(url, !TextUtils.isEmpty(authUser),
                    privateKey, certificateChain, activity.getAppContext(), 
                    activity.webView.getSettings().getUserAgentString(), sessionId)).sendRequest();
            // A null result falls back to the url this runnable was created with.
            if (useUrl == null)
                useUrl = url;
            
            activity.webView.loadUrl(useUrl);
        } catch (Exception e) {
            FileLogger.logError("CertificateHttpClient exception: " + e);
            // Kiosk mode suppresses only the toast; the error is still reported through
            // ErrorReporter below.
            if(!activity.kioskMode)
                Toast.makeText(activity,
                    activity.getString(R.string.junos_connection_exception_toast) +
                    activity.getString(R.string.check_certificate), Toast.LENGTH_LONG)
                    .show();
            String exceptionMessage = ErrorReporter.getErrorMessage(e,
                    R.string.sign_in_failed, activity);
            ErrorReporter.reportError(exceptionMessage,
                    1, activity, activity.getAppContext());
            if (activity.progressDialog!= null) {
                activity.progressDialog.hide();
            }
            // Making the spinner clickable again lets the user pick a profile after the failure.
            activity.profileSpinner.setClickable(true);
            VpnSamsungKnoxService.setAuthFailedString("Failulre Accessing Android's Credential Storage");
            VpnSamsungKnoxService.setVpnStatus(3);
        }
    }

}
