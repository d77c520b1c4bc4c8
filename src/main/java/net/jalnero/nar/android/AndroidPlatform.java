package net.jalnero.nar.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.net.ssl.HttpsURLConnection;

import net.jalnero.nar.HostCheckerContext;
import net.jalnero.nar.SessionHandle;

/**
 * Platform context for Android that sends log output to logcat and keeps no session state.
 */
public class AndroidPlatform extends HostCheckerContext {

	@Override
	public final String getSslProtocol() {
		return "TLS";
	}

	@Override
	public final void logMessage(final String msg) {
		Log.e(logTag, msg);
	}

	@Override
	public final void logConnection(final HttpsURLConnection c) {
		// Sets a 2-second connect timeout on each connection it is given. A null connection is
		// ignored.
		if (c != null)
			c.setConnectTimeout(2000);
	}

	@Override
	public final int getStateCode() {
		// no state is kept
		return 0;
	}

	@Override
	public final void logException(final Exception ex) {
		// The full stack trace is written into one string, so it arrives as a single log entry.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final PrintStream ps = new PrintStream(baos);
		ex.printStackTrace(ps);
		Log.e(logTag, "*** EXCEPTION ***\n" + baos.toString());
	}
	
	@Override
	public final void logDebug(final String msg) {
		Log.i(logTag, msg);
	}

	/**
	 * nothing to flush
	 */
	@Override
	public final void flush() {
	}

	/**
	 * gets the session handle for for this context
	 */
	@Override
	public final SessionHandle getSessionHandle() {
		// A new handle is made on every call, and its session end does nothing.
		return new NoOpSession(); // dummy handle
	}

	/**
	 * gets the host ID for this host
	 * 
	 * @return the host ID for this host
	 */
	@Override
	public final String getHostId() {
		// Unlike computeHostId in the client, which returns ".", this always returns null.
		return null;
	}

	/**
	 * gets the IVE host
	 */
	@Override
	public final String getIveHost() {
		return "android";
	}

	/**
	 * needed for the the logging calls
	 */
	static final String logTag = "AndroidHC";

	/**
	 * The check and the assignment sit in one lock, so two threads racing to construct cannot both
	 * succeed.
	 */
	public AndroidPlatform() {
		try {
			synchronized (AndroidPlatform.class) {
				if (HostCheckerContext.instance != null)
					throw new Exception("Only one NARPlatform instance allowed");
				AndroidPlatform.instance = this;
			}
		} catch (final Throwable th) {
			// Rethrows the checked exception without wrapping it, so callers see the original
			// Exception type.
			throw sneakyThrow(th);
		}
	}

	/**
	 * rethrows any throwable without declaring it
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
