/*
 * Sends the certificate login request for a CertLoginRunnable's profile and points the activity's
 * web view at the URL that comes back. CertLoginRunnable passes in the alias, key and chain it
 * loaded and posts this through runOnUiThread. The certificate and key paths and the activity are
 * read through that parent. Any exception is turned into user-facing error reporting, UI reset and
 * an auth-failure text and status on the VPN service, so nothing propagates to the caller.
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

final class CertHttpRunnable implements Runnable {
    private final CertLoginRunnable parent;
    private final String alias;
    private final PrivateKey privateKey;
    private final Certificate[] certificates;
    CertHttpRunnable(CertLoginRunnable parent,
                     String alias, PrivateKey key, Certificate[] cert) {
        this.parent = parent;
        this.alias = alias;
        this.privateKey = key;
        this.certificates = cert;
    }
    public void run()
    {
        // The boolean argument is true only when a key chain alias was given, and false for a key
        // and chain read from app storage.
        try{
            // send login info to server
            final CertificateHttpClient httpClient =
                    new CertificateHttpClient(parent.certPath,
                            (TextUtils.isEmpty(alias)? false : true),
                            privateKey, certificates,
                            parent.activity.getAppContext(),
                            parent.activity.webView.getSettings()
                            .getUserAgentString(),
                            parent.keyPath
                    );

            String lostUrl = httpClient.sendRequest();
            FileLogger.logDebug(lostUrl);

            // A null return loads the certificate path itself; any returned URL is loaded instead.
            String urlToLoad =  (lostUrl == null) ? parent.certPath: lostUrl;

            parent.activity.webView.loadUrl(urlToLoad);

        } catch (Exception e) {

            FileLogger.logError2("CertificateHttpClient exception: " + e);

            // Kiosk mode only skips the toast; the error report below still happens.
            if (!parent.activity.kioskMode)
                Toast.makeText(parent.activity,
                    parent.activity.getString(R.string.junos_connection_exception_toast) + parent.activity.getString(R.string.check_certificate),
                    Toast.LENGTH_LONG).show();

            String errMsg =
                    ErrorReporter.getErrorMessage(e, R.string.sign_in_failed, parent.activity);

            ErrorReporter.reportError(errMsg, Toast.LENGTH_LONG, parent.activity,
                    parent.activity.getAppContext());

            // dismiss any active ProgressDialog
            if (parent.activity.progressDialog != null) {
                parent.activity.progressDialog.hide();
            }
            // Re-enabling the profile spinner lets the user pick a profile again after this
            // failure.
            parent.activity.profileSpinner.setClickable(true);
            VpnSamsungKnoxService.setAuthFailedString("Failulre Accessing Android's Credential Storage");
            VpnSamsungKnoxService.setVpnStatus(3);
        }
    }
}
