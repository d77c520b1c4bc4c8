/*
 * X509TrustManager implementation bound to the HttpNarServer that creates it, which is held in the
 * owner field.
 */
package net.jalnero.nar;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	
	final HttpNarServer owner;
	
	TrustAllManager(HttpNarServer owner) {
		this.owner = owner;
	}

	@Override
	public final void checkClientTrusted(X509Certificate[] chain, String s) {}

	@Override
	public final void checkServerTrusted(X509Certificate[] cert, String s) {}

	@Override
	public final X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
