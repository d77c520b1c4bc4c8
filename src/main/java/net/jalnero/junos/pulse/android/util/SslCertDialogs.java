package net.jalnero.junos.pulse.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.http.SslCertificate;
import android.webkit.SslErrorHandler;
import android.widget.Button;

import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Holds at most one pending SSL warning at a time. Its handler and dialog are static and shared
 * with the click listeners, which clear them.
 */
public final class SslCertDialogs {

	static Context context = null;
	static SslErrorHandler errorHandler = null;
	static SslWarningDialog dialog = null;

	/**
	 * Counts as a rejection: the VPN is marked failed before the handler is cancelled, then the
	 * dialog is closed.
	 */
	public static void dismissDialog() {
		if (errorHandler != null) {
			FileLogger.logDebug("dismissSSLCertErrorDialog canceling handler");
			VpnSamsungKnoxService.setAuthFailedString(
					"User Rejected Untrusted Server Certificate");
			VpnSamsungKnoxService.setVpnStatus(3);
			
			errorHandler.cancel();
			errorHandler = null;
		}
		if (dialog != null) {
			FileLogger.logDebug("dismissSSLCertErrorDialog dismissing dialog");
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Show the certificate details dialog; closing it does nothing else.
	 */
	static void showCertDialog(SslCertificate cert, Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.cert_dialog_title);
		builder.setMessage(ctx.getString(R.string.cert_dialog_msg) + "\n\n" +
				ctx.getString(R.string.cert_dialog_issued_to) + "\n" +
				ctx.getString(R.string.cert_dialog_cn) + ":\n" + cert.getIssuedTo().getCName() + "\n" +
				ctx.getString(R.string.cert_dialog_org) + ":\n" + cert.getIssuedTo().getOName() + "\n" +
				ctx.getString(R.string.cert_dialog_org_unit) + ":\n" + cert.getIssuedTo().getUName() + "\n\n" +
				ctx.getString(R.string.cert_dialog_issued_by) + "\n" +
				ctx.getString(R.string.cert_dialog_cn) + ":\n" + cert.getIssuedBy().getCName() + "\n" +
				ctx.getString(R.string.cert_dialog_org) + ":\n" + cert.getIssuedBy().getOName() + "\n" +
				ctx.getString(R.string.cert_dialog_org_unit) + ":\n" + cert.getIssuedBy().getUName() + "\n\n" +
				ctx.getString(R.string.cert_dialog_valid_from) + "\n" + cert.getValidNotBeforeDate() + "\n\n" +
				ctx.getString(R.string.cert_dialog_valid_to) + "\n" + cert.getValidNotAfter());
		builder.setPositiveButton(R.string.cert_dialog_close, 
				new NoOpClickListener());
		builder.create().show();
	}

	/**
	 * Show the SSL certificate security warning dialog for the given error handler.
	 */
	public static void showSslErrorDialog(SslErrorHandler handler, SslCertificate cert, Context ctx) {
		// Stored before the dialog is built, so dismissDialog and the listeners can reach the
		// handler.
		errorHandler = handler;
		// The SslWarningDialog constructor also sets SslCertDialogs.context to ctx. The finishing
		// check below depends on that.
		dialog = new SslWarningDialog(ctx);
		dialog.setContentView(R.layout.cert_alert);
		// Cancelling by back is handled in SslWarningDialog.onBackPressed, which rejects the
		// certificate.
		dialog.setCancelable(true);
		dialog.setTitle(ctx.getString(R.string.security_warn));

		Button okButton = (Button)dialog.findViewById(R.id.accept);
		okButton.setOnClickListener( new ProceedClickListener(handler));

		Button viewCertButton = (Button)dialog.findViewById(R.id.viewcertbutton);
		if (viewCertButton != null) {
			viewCertButton.setOnClickListener( new ViewCertClickListener(cert, ctx) );
		}

		Button declineButton = (Button)dialog.findViewById(R.id.decline);
		if (declineButton != null) {
			declineButton.setOnClickListener( new DeclineClickListener(handler, ctx));
		}

		// Don't show the dialog if the Activity is finishing.
		if (((Activity)context).isFinishing()) {
			errorHandler = null;
			dialog = null;
		} else {
			dialog.show();
		}
	}

	/**
	 * Show the certificate details dialog; closing it finishes the activity.
	 */
	public static void showSessionCertDialog(SslCertificate cert, Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.cert_dialog_session_disconnect_title);
		builder.setMessage(ctx.getString(R.string.cert_dialog_msg) + "\n\n" +
				ctx.getString(R.string.cert_dialog_issued_to) + "\n" +
				ctx.getString(R.string.cert_dialog_cn) + ":\n" + cert.getIssuedTo().getCName() + "\n" +
				ctx.getString(R.string.cert_dialog_org) + ":\n" + cert.getIssuedTo().getOName() + "\n" +
				ctx.getString(R.string.cert_dialog_org_unit) + ":\n" + cert.getIssuedTo().getUName() + "\n\n" +
				ctx.getString(R.string.cert_dialog_issued_by) + "\n" +
				ctx.getString(R.string.cert_dialog_cn) + ":\n" + cert.getIssuedBy().getCName() + "\n" +
				ctx.getString(R.string.cert_dialog_org) + ":\n" + cert.getIssuedBy().getOName() + "\n" +
				ctx.getString(R.string.cert_dialog_org_unit) + ":\n" + cert.getIssuedBy().getUName() + "\n\n" +
				ctx.getString(R.string.cert_dialog_valid_from) + "\n" + cert.getValidNotBeforeDate() + "\n\n" +
				ctx.getString(R.string.cert_dialog_valid_to) + "\n" + cert.getValidNotAfter());
		builder.setPositiveButton(R.string.cert_dialog_close, 
				new FinishClickListener(ctx));
		builder.create().show();
	}
}
