package net.jalnero.nar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The host-check rounds with the gateway: each round POSTs the client's messages with the
 * pre-authentication cookie and reads the server's messages back. The gateway may renew the
 * cookie and give the session's timeout.
 */
final class HandshakeRequest {
	private static final String PATH = "/dana-na/hc/tnchcupdate.cgi";
	private final String gateway;
	private String cookie;
	private final String userAgent;
	private final String dsSignin;
	private boolean more = true;
	private long sessionTimeout = 0;

	HandshakeRequest(String gateway, String cookie, String userAgent, String dsSignin) {
		this.gateway = gateway;
		this.cookie = cookie;
		this.userAgent = userAgent;
		this.dsSignin = dsSignin;
	}

	/** One round: returns the HTTP status; the reply's body goes to reply. */
	final int exchange(byte[] body, OutputStream reply, boolean firstRound) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL("https://" + gateway + PATH).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			if (userAgent != null) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			StringBuilder cookies = new StringBuilder("DSPREAUTH=").append(cookie);
			if (firstRound && dsSignin != null && dsSignin.length() > 0) {
				cookies.append("; DSSIGNIN=").append(dsSignin);
			}
			conn.setRequestProperty("Cookie", cookies.toString());
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			readCookies(conn.getHeaderFields());
			if (status == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					received.write(buffer, 0, n);
				}
				in.close();
				received.writeTo(reply);
				// the exchange ends with a round in which the server has nothing more to say
				more = received.size() > 0;
			} else {
				more = false;
			}
			return status;
		} finally {
			conn.disconnect();
		}
	}

	private void readCookies(Map<String, List<String>> headers) {
		for (Map.Entry<String, List<String>> field : headers.entrySet()) {
			// header names are case-insensitive
			if ("Set-Cookie".equalsIgnoreCase(field.getKey())) {
				readCookies(field.getValue());
			}
		}
	}

	private void readCookies(List<String> setCookies) {
		for (String header : setCookies) {
			for (String part : header.split(";")) {
				String field = part.trim();
				if (field.startsWith("DSPREAUTH=")) {
					cookie = field.substring("DSPREAUTH=".length());
				} else if (field.toLowerCase().startsWith("max-age=")) {
					try {
						sessionTimeout = Long.parseLong(field.substring("max-age=".length()));
					} catch (NumberFormatException e) {
						// no timeout
					}
				}
			}
		}
	}

	final boolean hasMore() {
		return more;
	}

	final String getCookie() {
		return cookie;
	}

	/** The session's lifetime in seconds as the gateway gave it with the cookie, 0 when none. */
	final long getSessionTimeout() {
		return sessionTimeout;
	}
}
