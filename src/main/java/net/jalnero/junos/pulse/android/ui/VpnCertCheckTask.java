/*
 * Background check, run before sign-in, that the current VPN profile's server presents a
 * certificate the device trusts. onPreExecute shows a cancellable progress dialog, and
 * doInBackground opens an HTTPS connection to the profile URL. onPostExecute dismisses the dialog
 * and then either starts SignInActivity or shows a failure alert that cannot be cancelled. The
 * progressDialog field is shared with CertCancelListener, which dismisses it after cancelling the
 * task.
 */
package net.jalnero.junos.pulse.android.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.http.CertHostnameVerifier;
import android.net.http.SSLUtilities;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class VpnCertCheckTask extends AsyncTask {
    final VPNActivity activity;
    ProgressDialog progressDialog;
    /**
     * 30000 ms is 30 seconds, the same value passed as the connect timeout below.
     */
    private final int timeoutMillis = 30000;

    private VpnCertCheckTask(VPNActivity vPNActivity) {
        this.activity = vPNActivity;
        this.progressDialog = new ProgressDialog(this.activity);
    }

    /**
     * The byte argument is ignored. It gives this package-visible constructor a signature distinct
     * from the private one.
     */
    VpnCertCheckTask(VPNActivity vPNActivity, byte ignored) {
        this(vPNActivity);
    }

    private Boolean checkServerCert() {
        // The URL comes from the profile that the app context returns for its getLastUpdate()
        // value.
        String str = this.activity.getAppContext().getProfile(this.activity.getAppContext().getLastUpdate()).getUrl();
        FileLogger.logDebug("Trying to connect to " + str);
        // Trust is set up here, before the connection is opened, and handleCertResult later asks
        // SSLUtilities whether the server certificate was trusted.
        SSLUtilities.allowSystemTrustedServerCertificates();
        try {
            FileLogger.logDebug("making network connection in background");
            HttpsURLConnection httpsURLConnection2 = (HttpsURLConnection) new URL(str).openConnection();
            httpsURLConnection2.setHostnameVerifier(new CertHostnameVerifier());
            httpsURLConnection2.setConnectTimeout(30000);
            // getInputStream forces the request and the TLS handshake. The stream is never read,
            // because only reaching it decides the result. Only the connect phase has a timeout.
            httpsURLConnection2.getInputStream();
            return Boolean.valueOf(true);
        } catch (MalformedURLException e) {
            FileLogger.logDebug("MalformedURLException occured " + e.getMessage());
            return Boolean.valueOf(false);
        } catch (IOException e2) {
            FileLogger.logDebug("IOException for URL Connection occured " + e2.getMessage());
            return Boolean.valueOf(false);
        }
    }

    private void handleCertResult(Boolean status) {
        this.progressDialog.dismiss();
        // Sign-in needs both a successful connection and a trusted certificate. If either fails,
        // control falls through to the alert.
        if (SSLUtilities.isServerCertTrusted() && status.booleanValue()) {
            FileLogger.logDebug("server cert is trusted, signing in");
            Intent intent = new Intent(this.activity, SignInActivity.class);
            this.activity.startActivity(intent);
            return;
        }
        FileLogger.logError2("Server X509Certificate is not trusted. Disconnecting session");
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.connection_failed_title);
        builder.setMessage(R.string.connection_failed_message);
        builder.setPositiveButton(R.string.ok, new CertFailureListener(this));
        AlertDialog alertDialog = builder.create();
        // The alert can be left only through its OK button, which is handled by
        // CertFailureListener.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    private void showConnectingDialog(String text) {
        this.progressDialog.setCancelable(true);
        this.progressDialog.setMessage(text);
        // -2 is DialogInterface.BUTTON_NEGATIVE, the dialog's cancel slot.
        this.progressDialog.setButton(-2, this.activity.getString(R.string.cancel), new CertCancelListener(this));
        this.progressDialog.show();
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return checkServerCert();
    }

    @Override
    protected final void onPostExecute(Object result) {
        handleCertResult((Boolean) result);
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        // This runs on the UI thread before doInBackground, so the dialog is visible for the whole
        // check.
        showConnectingDialog(this.activity.getString(R.string.validating_server_certificate));
    }
}
