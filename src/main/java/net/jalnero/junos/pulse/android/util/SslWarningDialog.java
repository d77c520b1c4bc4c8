package net.jalnero.junos.pulse.android.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;

/**
 * Warning dialog whose back button acts like Decline. Its constructor records the context in
 * SslCertDialogs.
 */
final class SslWarningDialog extends Dialog {
	
	SslWarningDialog(Context context) {
		super(context);
		SslCertDialogs.context = context;
	}
	
	@Override
	public final void onBackPressed() {
		// Back counts as rejection. Null checks are used because the shared state may already be
		// cleared.
		VpnSamsungKnoxService.setAuthFailedString(
				"User Rejected Untrusted Server Certificate");
		VpnSamsungKnoxService.setVpnStatus(3);
		
		if (SslCertDialogs.errorHandler != null) {
			SslCertDialogs.errorHandler.cancel();
			SslCertDialogs.errorHandler = null;
		}
		if (SslCertDialogs.dialog != null) {
			dismiss();
			SslCertDialogs.dialog = null;
		}
		
		if (SslCertDialogs.context != null)
			((Activity)SslCertDialogs.context).finish();
	}
}
