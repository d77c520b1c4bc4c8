package net.jalnero.nar;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import net.jalnero.events.Logger;
import org.c.a.b;
import org.c.a.a.a_2;

/**
 * A base KVP/HTTP NAR server. Derived classes must implement method {@link #handleStart(Socket, BufferedReader)}
 * which handles "start" action read from the controlling socket. They must also implement
 * method {@link #onFinishHandshake()} which is invoked when "FinishHS" action is read
 * from the socket, and {@link #onStopAction()} which is invoked when "stop" action is read from
 * the controlling socket.
 */
public abstract class HttpNarServer implements Logger {
	
	protected static final int MAX_RETRIES = 25;
	
	protected static final String PORT_FILE_NAME = "narport.txt";
	
	private static final String LOG_PREFIX = "HttpNAR: ";
	
	/**
	 * Determines whether to log debug messages
	 */
	public static boolean loggingEnabled = false;

	/**
	 * The IVE server hosting us
	 */
	public static String iveHost = null;

	/**
	 * The TNC engine object
	 */
	protected a_2 engine;
	
	/**
	 * The value of the User-Agent header.
	 */
	protected String userAgent;
	
	/** 
	 * This server's socket connection
	 */
	private ServerSocket serverSocket = null;
	
	/** 
	 * This server's port number
	 */
	protected int localPort = 0;
	
	/**
	 * The partial endpoint identification string
	 */
	protected String hostId = null;
	
	/**
	 * The message queue
	 */
	protected Vector queue = new Vector();
	
	/**
	 * The main thread continues running as long as this flag is true.
	 */
	protected boolean running = true;
	
	/**
	 * The state code recorded at start-up
	 */
	private int startTime = 0;
	
	/**
	 * The number of times to retry POSTing a PDP message to the IVE
	 */
	private int postRetries = 0;
	
	/**
	 * The language to use.
	 */
	private String locale = null;
	
	/**
	 * The process timeout; 0 if not set
	 */
	protected long processTimeout = 0;
	
	/**
	 * Unique node identifier
	 */
	private String nodeId = null;
	
	/**
	 * The HOME directory
	 */
	private String homeDir = "";
	
	/**
	 * The session handle
	 */
	private SessionHandle sessionHandle = null;
	
	/**
	 * The handshake that serves the remediation page actions
	 */
	protected TncHandshake remediationPage = null;
	
	/**
	 * Our job scheduler
	 */
	private Scheduler scheduler = new Scheduler();
	
	/**
	 * Converts a command line to a properties list
	 */
	private static Properties toProperties(String[] argv) {
		
		// Arguments are read as alternating key and value; a trailing key with no value is
		// dropped, and a repeated key keeps its last value.
		Properties props = new Properties();
		
		String key = null;
		
		for (int i = 0; i < argv.length; i++) {
			
			if (key == null) {
				key = argv[i];
			} 
			else {
				props.setProperty(key, argv[i]);
				key = null;
			}
		}
		
		return props;
	}
	
	/**
	 * Open a socket for incoming control messages from the remediation page
	 */
	private void openSocket() throws IOException {
		
		// Open socket on next available port
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		localPort = serverSocket.getLocalPort();
		
		Log2.logDebug(LOG_PREFIX + "created a socket on port " + localPort);
		
		// Do other tasks (dependent on platform)
		onSocketOpened();
		
		// Print a data ready message to stdout
		System.out.println("socket opened");
		System.out.flush();
	}
	
	/**
	 * Accept and process incoming socket connections
	 */
	private void serveConnections() throws IOException {
		
		while (running) {
			
			Log2.logDebug(LOG_PREFIX + "wait for connection to port " + localPort);
					
			// Accept connection from local host (reject incoming remote calls)
			Socket socket = null;
			InetSocketAddress inetAddress = null;
			int count = 0;
					
			// A single accept round rejects at most MAX_RETRIES (25) non-loopback connections; the
			// 25th rejection ends the serve loop.
			while (count < MAX_RETRIES) {
						
				socket = serverSocket.accept();
				inetAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
							
				// Only loopback peers may issue actions; a remote peer's socket is closed and
				// counted against MAX_RETRIES.
				if (inetAddress != null && inetAddress.getAddress().isLoopbackAddress()) break;
				
				socket.close();
				Log2.logMessage(LOG_PREFIX + "incoming non-loopback connection from " + inetAddress.toString() + "; rejected");
	
				count++;
			}
					
			if (count < MAX_RETRIES) {
						
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				String line = reader.readLine();
							
				if (line != null) Log2.logDebug(LOG_PREFIX + "read action `" + line + "' from " + inetAddress.toString());
				
				// The peer closed the connection without sending an action
				if (line == null) continue;
					
				if (line.equals("stop")) {
					onStopAction();
				} 
				else if (line.equals("FinishHS")) {
					onFinishHandshake();
				} 
				else if (line.equals("start")) {
					// The subclass receives the open socket and the reader that already consumed
					// the "start" line, so it reads any further request data from the same buffer.
					handleStart(socket, reader);
				}
				else if (line.equals("setcookie")) {
					Log2.logDebug(LOG_PREFIX + "read DSPREAUTH cookie from " + inetAddress.toString());
					// The remediation-page actions are ignored until a remediation handshake has
					// been set.
					if (remediationPage != null) remediationPage.onCookieUpdate(reader);
				} 
				else if (line.equals("tryagain")) {
					if (remediationPage != null) remediationPage.retryCommand(socket.getOutputStream());
				} 
				else if (line.equals("hideremedpage")) {
					if (remediationPage != null) remediationPage.setShowRemediation(false);
				} 
				else if (line.equals("showremedpage")) {
					if (remediationPage != null) remediationPage.setShowRemediation(true);
				} 
				else {
					Log2.logMessage(LOG_PREFIX + "read unknown action " + line + " from " + inetAddress.toString() + "; ignored");
				}
			} 
			else {
				// Reaching the retry limit clears running, so the outer loop exits after this
				// pass.
				Log2.logMessage(LOG_PREFIX + "exceeded max socket retries (" + MAX_RETRIES + "; shutting down");
				running = false;
			}
		}
	}
	
	/**
	 * Installs the default SSL socket factory used by the NarServer, built for the
	 * configured SSL protocol and validating certificates with the platform's trust store
	 * 
	 * @throws KeyManagementException
	 * @throws NoSuchAlgorithmException
	 */
	private void installTrustAllSsl() throws KeyManagementException, NoSuchAlgorithmException {
		
        // Create an SSL context used to generate a SocketFactory that validates SSL server certificates
        SSLContext sc = SSLContext.getInstance(Log2.getSslProtocol());
        // Null key and trust managers make the context use the platform's default key material and
        // trust store, so server certificates are still validated; this installs a JVM-wide
        // default for every later HttpsURLConnection.
        sc.init(null, null, new java.security.SecureRandom());
        
        // This replaces the default factory for all HttpsURLConnection instances in the process,
        // not only connections made by this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
	}
	
	/**
	 * Installs the NarServer's host name verifier, which hands over to the platform's
	 * default verifier.
	 */
	private void disableHostnameVerification() {
		
		// Create host name verifier
		HostnameVerifier allHostsValid = new AcceptAllHostnames(this);

		// Install the host verifier
		HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
	}
	
	/**
	 * Sends a stop action through the open socket. This causes {@link #onStopAction()} to be invoked by the
	 * server thread
	 */
	public final void sendStop() {
				
		try {
			// Will throw an IOException if peer is not there
			
			InetSocketAddress a = new InetSocketAddress("localhost", localPort);
			Log2.logDebug(LOG_PREFIX + "connecting to " + a.toString());
			
			Socket s = new Socket();
			s.connect(a);
			
			Log2.logDebug(LOG_PREFIX + "writing stop action to connection");
			PrintWriter writer = new PrintWriter(s.getOutputStream());
			writer.println("stop");
			// Closing the writer flushes the "stop" line; without the flush the action would not
			// reach the server.
			writer.close();
			
			s.close();
			
		} catch (Exception ex) {
			Log2.logException(ex);
		}
	}
	
	@Override
	public final void a(long status) {}
	
	/**
	 * Schedule the specified job to run only after the specified number of minutes in the future.
	 * 
	 * @param minutes
	 * @param job
	 */
	/** After the gateway's session timeout (seconds) a new handshake is asked for on the connection. */
	public final void setSessionTimeout(long seconds, final TncConnection connection) {
		scheduler.schedule(new Date().getTime() + seconds * 1000L, new Runnable() {
			public void run() {
				connection.a(0L);
			}
		});
	}

	public final void scheduleAfterMinutes(long minutes, Runnable job) {
	
        // Compute the absolute run time
        long t = minutes*60*1000 + new Date().getTime();
        
        // Schedule the job
        scheduler.schedule(t, job);
	}
	
	/**
	 * @see Logger#logError(String)
	 */
	@Override
	public final void logError(String message) {
		Log2.logMessage(message);
	}
		
	protected abstract void handleStart(Socket socket, BufferedReader reader) throws IOException;
	
	@Override
	public final void a(long[] data) {}
	
	/**
	 * Parses the config file settings (given in `argv`). This populates the
	 * static members loggingEnabled, iveHost, userAgent, and so on. It also
	 * creates the TNC engine, starts the scheduler and installs the SSL
	 * socket factory and host name verifier.
	 */
	public final void configure(String[] argv) throws KeyManagementException, NoSuchAlgorithmException, b {
		
		// Same alternating key/value parsing as toProperties.
		Properties prop = new Properties();
		
		String tag = null;
		
		for (int i = 0; i < argv.length; i++) {
			
			if (tag == null) {
				tag = argv[i];
			} 
			else {
				prop.setProperty(tag, argv[i]);
				tag = null;
			}
		}

		iveHost = prop.getProperty("ivehost");
			
		locale = prop.getProperty("locale");
			
		userAgent = prop.getProperty("user_agent");

		String logLevel = prop.getProperty("log_level");

		// postRetries defaults to 1 when missing or not an integer.
		postRetries = Log2.parseIntOrDefault(prop.getProperty("postRetries"), "postRetries", 1);
			
		String params = prop.getProperty("Parameter0");
						
		homeDir = prop.getProperty("home_dir");
			
		// Parameter0 holds a semicolon-delimited name=value list; parseParameters reads from its
		// length directly, so the property must be present.
		Properties paramProps = Log2.parseParameters(params);
			
		processTimeout = Log2.parseLongOrZero(paramProps.getProperty("process_timeout"), "process_timeout");
			
		paramProps.getProperty("failurl");

		paramProps.getProperty("hashkey");

		String dsproxyHost = prop.getProperty("dsProxyHost");
		String dsproxyPort = prop.getProperty("dsProxyPort");
			
		nodeId = paramProps.getProperty("id");
			
		// Logging is on only when the logging parameter is exactly 1.
		loggingEnabled = (Log2.parseIntOrDefault(paramProps.getProperty("logging"), "logging", 0) == 1);
			
		// home_dir must be present, as length() is called on it; an empty value falls back to the
		// user's home directory.
		if (homeDir.length() == 0) homeDir = System.getProperty("user.home");
			
		if (loggingEnabled) {
			startTime = Log2.getState();
			Log2.logDebug("=====================================================");
	        Log2.logDebug(LOG_PREFIX + "starting");
	        Log2.logDebug(LOG_PREFIX + "ivehost     = " + iveHost);
	        Log2.logDebug(LOG_PREFIX + "locale      = " + locale);
	        Log2.logDebug(LOG_PREFIX + "home_dir    = " + homeDir);
	        Log2.logDebug(LOG_PREFIX + "user_agent  = " + userAgent);
	        Log2.logDebug(LOG_PREFIX + "log_level   = " + logLevel);
	        Log2.logDebug(LOG_PREFIX + "postRetries = " + postRetries);
	        Log2.logDebug(LOG_PREFIX + "Proxy = " + dsproxyHost + ":" + dsproxyPort);
	        Log2.logDebug(LOG_PREFIX + "Parameter0  = " + params);
		}
		
		String s = "Running as `" + System.getProperty("user.name") + "', home dir `" + System.getProperty("user.home") + "'";
		Log2.logDebug(LOG_PREFIX + s);
			
		s = "running on " + Log2.getIveHost();
		Log2.logDebug(LOG_PREFIX + s);
		
		homeDir = homeDir;
		hostId = computeHostId();
		
		String proxy = System.getProperty("https.proxyHost");
		String port = System.getProperty("https.proxyPort");

		sessionHandle = Log2.getSessionHandle();
		
		SessionHandle session = sessionHandle;
		
		String language = locale;
			
		// Proxy settings already present as JVM properties take precedence; dsProxyHost and
		// dsProxyPort are copied in only when neither https.proxyHost nor https.proxyPort is set.
		if (Log2.isEmpty(proxy) && Log2.isEmpty(port)) {
			
			if (Log2.isEmpty(dsproxyHost) && Log2.isEmpty(dsproxyPort)) {
				s = "will connect to IVE directly";
				Log2.logDebug(LOG_PREFIX + s);
			} else {
				s = "dsProxyHost=" + dsproxyHost + ", dsProxyPort=" + dsproxyPort;
				Log2.logDebug(s);
				
				// System.setProperty rejects a null value, so both dsProxyHost and dsProxyPort
				// must be given once either one is.
				System.setProperty("https.proxyHost", dsproxyHost);
				System.setProperty("https.proxyPort", dsproxyPort);
			}
		} else {
			s = "will connect to IVE through a proxy at " + proxy + ":" + port;
			Log2.logDebug(LOG_PREFIX + s);
		}
		
		// The engine must exist before onInit runs, because the hook may use it.
		engine = new net.jalnero.tnc.TncClient();
		
		// Add a reference of myself to the client
		engine.a(this);
		
		// Invoke configuration hook
		onInit();
		
		// The SSL factory and host name verifier are installed after the engine and scheduler
		// start, so any HTTPS connections made earlier use the previous JVM defaults.
		scheduler.start();
	    
		// Install the SSL socket factory
        installTrustAllSsl();

        // Install the host name verifier
		disableHostnameVerification();
	}
	
	protected abstract void onInit();
	
	/**
	 * Writes a message to the log file.
	 */
	@Override
	public final void logWarning(String msg) {		
		Log2.logDebug(msg);
	}
	
	/**
	 * Computes a host id unique to the endpoint running the NAR
	 */
	protected abstract String computeHostId();
	
	/**
	 * Writes a message to the log file.
	 */
	@Override
	public final void logInfo(String msg) {
		Log2.logDebug(msg);
	}
	
	
	/**
	 * Writes a debug message to the log file.
	 */
	@Override
	public final void logDebug(String msg) {
		Log2.logDebug(msg);
	}
	

	
	protected abstract boolean isReady();
	
	/**
	 * Opens a socket for listening (and accepting "start", "stop", etc. tokens),
	 * and enter the serve loop.
	 */
	public final void startListening() {
		
		try {
			// Open socket on next available port
			serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			localPort = serverSocket.getLocalPort();
			
			Log2.logDebug(LOG_PREFIX + "created a socket on port " + localPort);
			
			// Execute open socket tasks (dependent on platform)
			onSocketOpened();
			
			// Print a data ready message to stdout
			System.out.println("socket opened");
			System.out.flush();
			
			while (running) {
				
				Log2.logDebug(LOG_PREFIX + "wait for connection to port " + localPort);
						
				// Accept connection from local host (reject incoming remote calls)
				Socket socket = null;
				InetSocketAddress inetAddress = null;
				int count = 0;
						
				// Up to MAX_RETRIES non-loopback connections are rejected before a loopback one is
				// accepted; reaching the limit stops serving.
				while (count < MAX_RETRIES) {
							
					socket = serverSocket.accept();
					inetAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
								
					if (inetAddress != null && inetAddress.getAddress().isLoopbackAddress()) break;
					
					socket.close();
					Log2.logMessage(LOG_PREFIX + "incoming non-loopback connection from " + inetAddress.toString() + "; rejected");
		
					count++;	
				}
						
				if (count < MAX_RETRIES) {
							
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					String line = reader.readLine();
								
					if (line != null) Log2.logDebug(LOG_PREFIX + "read action `" + line + "' from " + inetAddress.toString());
					
					// The peer closed the connection without sending an action
					if (line == null) continue;
						
					if (line.equals("stop")) {
						onStopAction();
					} 
					else if (line.equals("FinishHS")) {
						onFinishHandshake();
					} 
					else if (line.equals("start")) {
						// The handler reads any further data from the same reader that consumed
						// the "start" line.
						handleStart(socket, reader);
					} 
					else if (line.equals("setcookie")) {
						Log2.logDebug(LOG_PREFIX + "read DSPREAUTH cookie from " + inetAddress.toString());
						if (remediationPage != null) remediationPage.onCookieUpdate(reader);
					} 
					else if (line.equals("tryagain")) {
						if (remediationPage != null) remediationPage.retryCommand(socket.getOutputStream());
					} 
					else if (line.equals("hideremedpage")) {
						if (remediationPage != null) remediationPage.setShowRemediation(false);
					} 
					else if (line.equals("showremedpage")) {
						if (remediationPage != null) remediationPage.setShowRemediation(true);
					} 
					else {
						Log2.logMessage(LOG_PREFIX + "read unknown action " + line + " from " + inetAddress.toString() + "; ignored");
					}
				} 
				else {
					Log2.logMessage(LOG_PREFIX + "exceeded max socket retries (" + MAX_RETRIES + "; shutting down");
					running = false;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			Log2.logException(ex);
		}
	}
	
	/**
	 * Writes a verbose debug message to the log file.
	 */
	@Override
	public final void logVerbose(String msg) {
		Log2.logDebug(msg);
	}
	
	@Override
	public abstract ClassLoader getClassLoader();
	
	/**
	 * Stops the TNC engine and the scheduler, then invokes {@link #onStop()}.
	 */
	protected final void stop() throws b {

		// Engine and scheduler are shut down together once; engine is nulled so a second call
		// skips them.
		if (engine != null) {
			engine.a();
			engine = null;
			scheduler.shutdown();
		}
		
        try {
        	// Gives in-flight work one second to finish before the log is flushed and onStop runs.
        	Thread.sleep(1000);
        } catch (InterruptedException ex) {}
		
		Log2.logDebug(LOG_PREFIX + "stopped");
		
		int t1;
		
		if (loggingEnabled) {
			t1 = startTime;
			Log2.flushLog();
		}
		
		// Exceptions from the subclass hook are discarded so stop always completes.
		try {
			onStop();
		}
		catch (Exception ex) {}
	}
	
	protected abstract void onStop();	
	
	/**
	 * Invoked after the socket is opened by the ServerSocket
	 */
	protected abstract void onSocketOpened() throws FileNotFoundException;
	
	/**
	 * Invoked when FinishHS action is received from the controlling socket
	 */
	protected abstract void onFinishHandshake();
	
	/**
	 * Invoked when "stop" action is received from the controlling socket
	 */
	protected abstract void onStopAction();
}
