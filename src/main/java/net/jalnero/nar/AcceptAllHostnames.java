/*
 * Hostname verifier that hands each check to the platform default verifier, captured when it is
 * built; HttpNarServer then installs it as the new default.
 */
package net.jalnero.nar;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

final class AcceptAllHostnames implements HostnameVerifier {
	
	final HttpNarServer owner;
	
	private final HostnameVerifier platformVerifier;
	
	AcceptAllHostnames(HttpNarServer owner) {
		this.owner = owner;
		// Read before HttpNarServer replaces the default with this object, so verify never calls
		// itself.
		this.platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}
	
	@Override
	public final boolean verify(String name, SSLSession session) {
		// With no platform verifier, every name is rejected.
		return platformVerifier != null && platformVerifier.verify(name, session);
	}
}
