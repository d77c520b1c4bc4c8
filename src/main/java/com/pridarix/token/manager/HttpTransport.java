package com.pridarix.token.manager;

import com.norvarix.client.Transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The provisioning protocol's connection to its server: one HTTP(S) POST per exchange. Opening a
 * new request closes the one before it.
 */
final class HttpTransport implements Transport {
	private HttpURLConnection current;
	private HttpURLConnection previous;

	@Override
	public void sendRequest(String pathInfo) throws IOException {
		previous = current;
		current = (HttpURLConnection) new URL(pathInfo).openConnection();
		current.setConnectTimeout(30000);
		current.setReadTimeout(60000);
		current.setDoOutput(true);
		current.setRequestMethod("POST");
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
