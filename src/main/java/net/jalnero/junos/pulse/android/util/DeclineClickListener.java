package net.jalnero.junos.pulse.android.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.SslErrorHandler;

import net.jalnero.junos.pulse.android.vpnservice.VpnSamsungKnoxService;

/**
 * Rejects the certificate. The VPN is marked failed with status 3 before the handler is cancelled,
 * then the hosting activity is finished.
 */
final class DeclineClickListener implements View.OnClickListener {
	
	final SslErrorHandler handler;
	final Context context;
	
	DeclineClickListener(SslErrorHandler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}
	
	@Override
	public final void onClick(View v) {
		VpnSamsungKnoxService.setAuthFailedString(
				"User Rejected Untrusted Server Certificate");
		VpnSamsungKnoxService.setVpnStatus(3);
		
		handler.cancel();
		
		// The shared fields are cleared so that dismissDialog later does not cancel the handler a
		// second time.
		SslCertDialogs.dialog.dismiss();
		SslCertDialogs.errorHandler = null;
		SslCertDialogs.dialog = null;
		
		((Activity)context).finish();
	}
}
