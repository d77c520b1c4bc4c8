package net.jalnero.junos.pulse.android.util;

import android.content.Context;
import android.net.http.SslCertificate;
import android.view.View;

/**
 * Opens the read-only certificate details over the warning. The warning itself stays pending.
 */
final class ViewCertClickListener implements View.OnClickListener {
	
	final SslCertificate certificate;
	final Context context;
	
	ViewCertClickListener(SslCertificate certificate, Context context) {
		this.certificate = certificate;
		this.context = context;
	}
	
	@Override
	public final void onClick(View v) {
		SslCertDialogs.showCertDialog(certificate, context);
	}
}
