package net.jalnero.nar.android;

import android.content.Context;

import dalvik.system.PathClassLoader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import net.jalnero.nar.HttpNarServer;
import net.jalnero.nar.Log2;
import net.jalnero.nar.TncHandshake;
import net.jalnero.tnc.TncClient;

public final class AndroidNarClient extends HttpNarServer {

	static {
		// only one platform instance may exist; reuse the existing one if creation fails
		try {
			// Creating a second platform throws, because the constructor allows only one instance;
			// the catch then reuses the one already registered.
			Log2.logger = new AndroidPlatform();
		} catch (final Exception ex) {
			Log2.logger = AndroidPlatform.getInstance();
		}
	}

	/**
	 * provides a class loader that can be used to load resources off the
	 * context
	 * 
	 * @return returns a class loader that can be used to load resources
	 *         off the context
	 */
	@Override
	public final ClassLoader getClassLoader() {
		// A new PathClassLoader over the package code path is built on every call, with the
		// context's own loader as parent.
		final String packageCodePath = appContext.getPackageCodePath();
		final PathClassLoader copy = new PathClassLoader(packageCodePath,
				appContext.getClassLoader());
		return copy;
	}

	/**
	 * called when the NAR client stops running to free up
	 * any application resources
	 */
	@Override
	protected final void onStopAction() {
		// The flag is cleared before the handshake teardown; the context stays for onStop, which
		// removes the port file with it.
		running = false;
		onFinishHandshake();
	}

	/**
	 * removes the port file and resets the port latch
	 */
	@Override
	protected final void onStop() {
        // Clearing the latch after removing the file makes later openSocket callers wait for the
        // next onSocketOpened.
        appContext.deleteFile("narport.txt");
        appContext = null;

        synchronized (portLatch) {
    		portLatch.signaled = false;
		}
	}

	/**
	 * called after the listen port is open
	 * 
	 * Writes the port to the port file and wakes up callers waiting in
	 * openSocket
	 */
	@Override
	protected final void onSocketOpened() throws FileNotFoundException {
		
		// MODE_PRIVATE replaces any earlier port file, so it holds only the current port as one
		// line.
		final FileOutputStream fos = appContext.openFileOutput("narport.txt",
				Context.MODE_PRIVATE);
		final PrintWriter pw = new PrintWriter(fos);
		pw.println(localPort);
		pw.close();

		// The latch is set only after the file is closed, so a woken openSocket caller finds the
		// port already written.
		synchronized (portLatch) {
    		portLatch.signaled = true;
    		// notify wakes one waiter only, but the signaled flag lets later callers return
    		// without waiting.
    		portLatch.notify();
		}
		
		queue.add("narport.txt");
		Log2.logDebug(logTag + "wrote port to " + "narport.txt");
	}

	/**
	 * override this to return this "host ID"
	 * 
	 * @return the host ID for this client
	 */
	@Override
	protected final String computeHostId() {
		// A fixed host ID; every client reports the same value.
		return ".";
	}

	/**
	 * returns true when the DSNAR client is ready to process a request
	 */
	@Override
	protected final boolean isReady() {
		// Requests are never deferred because the client is always ready.
		return true;
	}

	private static final String logTag = "AndroidHttpNAR: ";

	/**
	 * Shared by all instances, so awaitHandshake waits for a handshake on any client.
	 */
	private static HandshakeLatch handshakeLatch = new HandshakeLatch();

	/**
	 * The wait is skipped when signaled is already true, and it can end early on a timeout or a
	 * spurious wakeup. A timeout of 0 waits with no limit.
	 */
	public static void awaitHandshake(final long timeout) throws InterruptedException {
		synchronized (handshakeLatch) {
			if (!handshakeLatch.signaled)
				handshakeLatch.wait(timeout);
		}
	}

	/**
	 * Runs one full cycle of configure, listen and stop. Failures are printed and logged but never
	 * rethrown to the caller.
	 */
	public final static void toProperties(final String[] args) {
		try {
			final AndroidNarClient client = new AndroidNarClient();
			client.configure(args);
			client.startListening();
			client.stop();
		} catch (final Exception ex) {
            ex.printStackTrace();
			Log2.logException(ex);
		}
	}

	private static PortLatch portLatch = new PortLatch();

	/**
	 * Waits up to 60000 ms (one minute) for the port file. It returns the same way on timeout, so
	 * callers cannot tell whether the port was written.
	 */
	public static void openSocket() throws InterruptedException {
		synchronized (portLatch) {
			if (!portLatch.signaled)
				portLatch.wait(60000);
		}
	}

	/**
	 * called when the handshake client receives a new connection request from
	 * IVE.
	 * 
	 * @param socket
	 *            the socket connected to IVE
	 * @param pr
	 *            reader for the socket stream
	 * @throws IOException
	 *             when anything goes wrong doing network I/O with IVE
	 */
	@Override
	protected final void handleStart(final Socket socket,
			final BufferedReader pr) throws IOException {
		// get the initial request line and start line
		try {
			// The first line carries the request parameters, and the second must be the User-Agent
			// header.
			Log2.parseParameters(pr.readLine());

			// get the User-Agent from the HTTP request
			final String useragent = pr.readLine(); // get User-Agent line
			// "User-Agent:" is 11 characters, so substring(11) keeps the value with its leading
			// space. If the line lacks that prefix, the earlier userAgent is kept.
			if (useragent.startsWith("User-Agent:"))
				userAgent = useragent.substring(11); // save for later use

			processTimeout = 0;
			// Any TncClient and handshake handler left over from an earlier request are closed
			// before new ones are built.
			onFinishHandshake(); // clear out the TNCClient left over by the
									// last handshake

			// (re-)initialize the TncClient
			engine = new TncClient();
			// Initializing the client with this object as platform reads tnc_config and installs
			// the logger before the module is registered.
			engine.a(this);
			onInit(); // let the derived class finish initializing the TncClient

			// set up the handler to process the rest of the handshake
			remediationPage = new TncHandshake(this, engine,  userAgent, processTimeout);

			// and let the handler process the handshake details
			remediationPage.handleCommand(pr, socket.getOutputStream());

			// Setting, notifying and clearing the flag in one block means only a waiter already
			// inside wait() is woken.
			synchronized (handshakeLatch) {
				handshakeLatch.signaled = true;
				handshakeLatch.notify();
				handshakeLatch.signaled = false;
			}
		} catch (org.c.a.b e) {
			Log2.logMessage("TNCClient could not initlized");
		}
	}

	@Override
	protected final void onInit() {
		// Nothing is registered when no TncClient exists.
		if (engine == null)
			return;
		((TncClient) engine).registerModule("Juniper Networks - Android IMC",
				"net.jalnero.junos.pulse.android.hc.androidimc.MobileIMC");

	}

	/**
	 * called during the handleStart method to free up any resources left over
	 * from the last handshake.
	 */
	@Override
	protected final void onFinishHandshake() {
		// The page is closed before the engine is terminated, and both references are cleared so a
		// second call does nothing.
		if (remediationPage != null) {
			remediationPage.close();
			remediationPage = null;
		}
		if (engine != null) {
			try {
				// If termination throws, the error is ignored and the engine reference is kept.
				engine.a();
				engine = null;
			} catch (org.c.a.b e) {
			}
		}
	}

	/**
	 * Must be set before the server starts, because onStop and onSocketOpened use it without a
	 * null check.
	 */
	public static Context appContext = null;
}
