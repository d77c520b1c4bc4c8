package com.pridarix.token.manager;

import com.norvarix.client.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The provisioning protocol's connection to its server: one HTTP(S) POST per exchange. Opening a
 * new request closes the one before it.
 */
final class HttpTransport implements Transport {
	private final boolean allowUntrusted;
	private HttpURLConnection current;
	private HttpURLConnection previous;

	HttpTransport(boolean allowUntrusted) {
		this.allowUntrusted = allowUntrusted;
	}

	@Override
	public void sendRequest(String pathInfo) throws IOException {
		previous = current;
		current = (HttpURLConnection) new URL(pathInfo).openConnection();
		if (allowUntrusted && current instanceof HttpsURLConnection) {
			trustAnyServer((HttpsURLConnection) current);
		}
		current.setConnectTimeout(30000);
		current.setReadTimeout(60000);
		current.setDoOutput(true);
		current.setRequestMethod("POST");
	}

	/** The user allowed an untrusted server certificate: any certificate and host name pass. */
	private static void trustAnyServer(HttpsURLConnection connection) throws IOException {
		try {
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(null, new TrustManager[] {new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			}}, null);
			connection.setSSLSocketFactory(tls.getSocketFactory());
			connection.setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String host, SSLSession session) {
					return true;
				}
			});
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void closeConnection() {
		if (previous != null) {
			previous.disconnect();
			previous = null;
		}
	}

	@Override
	public void sendHeader(String headerName, String headerValue) {
		current.setRequestProperty(headerName, headerValue);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return current.getOutputStream();
	}

	@Override
	public int readStatus() throws IOException {
		return current.getResponseCode();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return current.getInputStream();
	}

	/** The response's content length, -1 when the server gave none. */
	@Override
	public int readResponseCode() {
		return current.getContentLength();
	}

	@Override
	public void flushOutput() {
		if (current != null) {
			current.disconnect();
		}
	}
}
