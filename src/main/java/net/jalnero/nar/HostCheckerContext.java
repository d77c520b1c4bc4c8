package net.jalnero.nar;

import javax.net.ssl.HttpsURLConnection;

/**
 * A class implementing this interface defines as global
 * an object representing the locus of the current 
 * Host Checker engine's activities. To call methods on
 * the singleton object, use the {@link HostCheckerContext#getInstance()}
 * method.
 */
public abstract class HostCheckerContext {
	
	/**
	 * Subclasses set this single instance; getInstance returns null until one has been set.
	 */
	protected static HostCheckerContext instance = null;
	
	public static HostCheckerContext getInstance() { 
		return instance; 
	}
	
	/**
	 * @return false
	 */
	public static boolean isLogToFile() {
		// The static checks all return false; subclasses cannot override static methods.
		return false;
	}

	/**
	 * @return false
	 */
	public static boolean isVerbose() {
		return false;
	}
	
	/**
	 * @return false
	 */
	public static boolean isSslBypassed() {
		return false;
	}
		
	/**
	 * Logs the specified exception
	 */
	public abstract void logException(Exception ex);
	
	/**
	 * Logs the specified message.
	 */
	public abstract void logMessage(String message);
	
	/**
	 * Hook for logging an HTTPS connection; does nothing by default.
	 * 
	 * @param h
	 */
	public void logConnection(HttpsURLConnection h) {}

	/**
	 * Returns the state code.
	 */
	public abstract int getStateCode();
	
	/**
	 * Logs the specified debug message.
	 */
	public abstract void logDebug(String message);
	
	/**
	 * Flushes the log.
	 */
	public abstract void flush();
	
	/**
	 * Returns the session handle.
	 */
	public abstract SessionHandle getSessionHandle();
	
	/**
	 * Returns the host identifier.
	 */
	public abstract String getHostId();
	
	/**
	 * @return the IVE hostname
	 */
	public abstract String getIveHost();
	
	/**
	 * @return the SSL protocol to use for connecting
	 * to the IVE
	 */
	public String getSslProtocol() {
		// Protocol name passed to SSLContext.getInstance; subclasses may override it to use
		// another protocol.
		return "SSL";
	}
}
