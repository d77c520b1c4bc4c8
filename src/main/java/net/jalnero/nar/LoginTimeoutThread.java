package net.jalnero.nar;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Runs once; after the wait it either marks the handshake done or ends it.
 */
public final class LoginTimeoutThread extends Thread {
	
	public static final String LOG_PREFIX = "LoginTimeoutThread: ";
	
	/**
	 * The handshake session
	 */
	private TncHandshake session = null;
	
	/**
	 * The number of minutes we will wait for logon
	 */
	private long minutes = 0;
	
	/**
	 * Set only for the duration of run(); the field is not volatile, so other threads may see its
	 * value late.
	 */
	public boolean running = false;
	
	LoginTimeoutThread(TncHandshake session, long minutes) {
		this.session = session;
		this.minutes = minutes;
	}
	
	public final long getMinutes() { 
		return minutes; 
	}
	
	public final boolean isRunning() { 
		return running; 
	}
	
	// When running on a separate thread, wait for a timeout and then check
	// with the IVE to see if the user has logged on
	@Override
	public final void run() {
		
		Log2.logDebug(LOG_PREFIX + "sleeping for " + minutes + " minute(s)");  
		
		running = true;
		
		try {
			
			// A negative minute value makes sleep throw, which is caught and logged; zero checks
			// at once.
			Thread.sleep(minutes*60*1000);

			// If the handshake process has not completed, then check with the IVE to see if
			// the user has logged in.
			if (!session.isHandshakeDone()) {				  
				
				Log2.logDebug(LOG_PREFIX + "login timeout expired; check IVE for a user session");
				
				String s = "https://" + session.getIc() + "/dana-na/hc/hcupdate.cgi?query=checkusersession";
				Log2.logDebug(LOG_PREFIX + "opening connection to " + s);
				
				HttpsURLConnection conn = (HttpsURLConnection) new URL(s).openConnection();
				// The session's DSPREAUTH cookie authenticates the query to the IVE.
				conn.setRequestProperty("Cookie", "DSPREAUTH=" + session.getCookie());
				
				conn.connect();
				int lastReturnCode = conn.getResponseCode();
				
				// Only HTTP 200 counts as logged in; any other status ends the handshake.
				if (lastReturnCode == HttpURLConnection.HTTP_OK) {
					Log2.logDebug(LOG_PREFIX + "response from IVE = 200: user has logged in");
					session.setHandshakeDone();
				} 
				else {
					Log2.logDebug(LOG_PREFIX + "response from IVE = " + lastReturnCode + "; user has not logged in; stopping Host Checker");
					session.notifyDone();
				}
			} 
			else {
				Log2.logDebug(LOG_PREFIX + "login timeout expired; SESSION:OK previously returned by hcupdate.cgi");
			}
		} catch (InterruptedException iex) {
			Log2.logDebug(LOG_PREFIX + "interrupted");
		} catch (Exception e) {
			Log2.logException(e);
		}
		
		// Reached on every path, including after an exception.
		running = false;
	}
}
