package net.jalnero.junos.pulse.android.util;

import android.view.View;
import android.webkit.SslErrorHandler;

/**
 * Accepts the certificate. It proceeds the handler first, then clears the shared dialog state.
 */
final class ProceedClickListener implements View.OnClickListener{
	
	final SslErrorHandler handler;
	
	ProceedClickListener(SslErrorHandler handler) {
		this.handler = handler;
	}
	
	@Override
	public final void onClick(View v) {
		handler.proceed();
		// Assumes the dialog is still set. Proceed is only reachable from the shown dialog.
		SslCertDialogs.dialog.dismiss();
		SslCertDialogs.errorHandler = null;
		SslCertDialogs.dialog = null;
	}
}
