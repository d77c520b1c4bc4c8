package net.jalnero.nar;

import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class contains static methods that are used to
 * log NAR debug and status/progress messages.
 */
public final class Log2 {

	/**
	 * The registered context; messages are passed to it
	 * when it is set.
	 */
	public static HostCheckerContext logger = null;
	
	/**
	 * Invokes the logger's getStateCode() if a logger is set.
	 * Returns 0 if no logger is set.
	 */
	public static int getState() {

		// Without a logger this returns 0.
		if (logger != null) return logger.getStateCode();
		
		return 0;
	}
	
	/**
	 * Parses the specified string as an integer number. Returns
	 * the default if the specified string is null or empty.
	 * If the string is not numeric, a log message is written,
	 * and the default is used.
	 * 
	 * @param num the number to parse
	 * @param name the name of the key in the properties list
	 * @param defaultValue the default value 
	 */
	public static int parseIntOrDefault(String num, String name, int defaultValue) {
		
		String s;
		
		// Null and empty inputs both give the default; only a parse failure is logged as a
		// message.
		if (Log2.isEmpty(num)) {
			s = "Using default for " + name + "=" + defaultValue;
			Log2.logDebug(s);
			return defaultValue;
		} else {
			try {
				int delay = Integer.parseInt(num);
				return delay;
			} 
			catch (NumberFormatException nfex) {
				s = "Invalid value for " + name + "=" + num + "; expected integer; using default = " + defaultValue;
				Log2.logMessage(s);
			}
		}
		
		return defaultValue;
	}
	
	/**
	 * Parses the specified string as an long number. Returns
	 * 0 if the specified string is null or empty.
	 * If the string is not numeric, a log message is written,
	 * and the 0 is used.
	 * 
	 * @param num the number to parse
	 * @param name the name of the key in the properties list
	 */
	public static long parseLongOrZero(String num, String name) {
		
		long delay = 0;
		String s;
		
		// Null or empty input gives 0; a non-numeric value also gives 0 and is logged.
		if (Log2.isEmpty(num)) {
			s = "Using default for " + name + "=" + 0;
			Log2.logDebug(s);
		}
		else {
			try {
				delay = Long.parseLong(num);
			} 
			catch (NumberFormatException nfex) {
				s = "Invalid value for " + name + "=" + num + "; expected long integer; using default = " + delay;
				Log2.logMessage(s);
			}
		}
		
		return delay;
	}
	
	/**
	 * Passes the exception to the logger, if set.
	 * 
	 * @see HostCheckerContext#logException(Exception)
	 */
	public static void logException(Exception ex) {

		if (logger != null) logger.logException(ex);
	}
	
	/**
	 * Passes the message to the logger, if set.
	 * 
	 * @see HostCheckerContext#logMessage(String)
	 */
	public static void logMessage(String s) {

		if (logger != null) logger.logMessage(s);
	}
	
	/**
	 * Passes the connection to the logger, if set.
	 * 
	 * @see HostCheckerContext#logConnection(HttpsURLConnection)
	 */
	public static void logConnection(HttpsURLConnection h) {
		
		if (logger != null) logger.logConnection(h);
	}

	/**
	 * Logs a hex dump of the supplied bytes, 16 bytes per line.
	 */
	public static void logHexDump(byte[] b) {
		
		int nbytes = b.length;
		
	    // Output lines in chunks of 16 bytes
	    int n = 0;
	    int i = 0;
	    int j = 0;
	    
	    // Layout: hex pairs for 16 bytes in columns 0 to 47, then ASCII in columns 50 to 65; 66
	    // characters in all.
	    char aLine[] = new char[66];
	 
	    for (i = 0; i < nbytes; i+= n) {
	    	
            // Cleared each line so a short last line leaves no bytes from the previous one.
            for (j = 0; j < aLine.length; j++) aLine[j] = ' ';

            n = nbytes - i;
            int k = 16;
            
            if (n > k) n = k;
 
            for (j = 0; j < n; j++) {
                int nextByte = (int) b[i+j];
                // b[i+j] is sign-extended, but the masks keep only the low byte's two nibbles.
                aLine[j*3 + 0] = Character.forDigit((nextByte & 0xf0) >>> 4, 16);
                aLine[j*3 + 1] = Character.forDigit(nextByte & 0x0f, 16);
                
                // Negative bytes (0x80 and up) and control characters print as '.'.
                if (nextByte >= ' ' && nextByte < 128)
                	aLine[j+50] = (char) nextByte;
                else
                	aLine[j+50] = '.';
            }
         
            String s = String.valueOf(aLine);
            logDebug(s);
	    } // for (i = 0; i < nbytes; i+= n)
	}
	
	/**
	 * Flushes the logger, if set.
	 * 
	 * @see HostCheckerContext#flush()
	 */
	public static void flushLog() {

		if (logger != null) logger.flush();
	}
	
	/**
	 * Passes the debug message to the logger, if set.
	 * 
	 * @see HostCheckerContext#logDebug(String)
	 */
	public static void logDebug(String s) {

		if (logger != null) logger.logDebug(s);
	}
	
	/**
	 * Invokes the logger's getHostId() if a logger is set.
	 * Returns null if no logger is set.
	 * 
	 * @see HostCheckerContext#getHostId()
	 */
	public static String getHostId() {

		// Without a logger this returns null.
		if (logger != null) return logger.getHostId();
		
		return null;
	}
	
	/**
	 * Returns true if the specified String is null or 0-length
	 */
	public static boolean isEmpty(String s) {
		
		return s == null || s.length() == 0;
	}
	
	/**
	 * Parses a semicolon-delimited list of name=value pairs into a
	 * properties list
	 */
	public static Properties parseParameters(String csv) {
		
		Properties props = new Properties();
		
		int i = 0;
		
		// For example "a=1; junk;b = 2" yields a=1 and b=2; a segment without '=' is skipped, and
		// a duplicate name keeps the last value.
		while (i < csv.length()) {
			
			String name, value;
			
			int j, k;
			k = csv.indexOf('=', i);
			
			if (k == -1) {
				
				j = csv.indexOf(';', i);
				
				if (j != -1) {
					i = j + 1;
					continue;
				} 
				else {
					break;
				}
			}
			else {
				j = csv.indexOf(';', i);
				
				// A ';' before the next '=' means the current segment has no '=', so it is
				// skipped.
				if (j != -1 && j < k) {
					i = j + 1;
					continue;
				} 
				else {
					name = csv.substring(i, k).trim();
					k++;
					
					if (j != -1) {
						value = csv.substring(k, j).trim();
						i = j + 1;
					} 
					else {
						// The last pair may omit its terminating ';'.
						value = csv.substring(k).trim();
						i = csv.length();
					}
					
					props.setProperty(name, value);
				}
			}
		}
		
		return props;
	}
	
	/**
	 * @see HostCheckerContext#isLogToFile()
	 */
	public static boolean isLogToFile() {
		// Without a logger these checks return false.
		if (logger != null) return logger.isLogToFile();
		return false;
	}

	/**
	 * @see HostCheckerContext#isVerbose()
	 */
	public static boolean isVerbose() {
		if (logger != null) return logger.isVerbose();
		return false;
	}
	
	/**
	 * @see HostCheckerContext#isSslBypassed()
	 */
	public static boolean isSslBypassed() {
		if (logger != null) logger.isSslBypassed();
		return false;
	}
	
	/**
	 * Returns the IVE hostname
	 */
	public static String getIveHost() {
		String s = null;
		if (logger != null) s = logger.getIveHost();
		return s;
	}
	
	/**
	 * Returns the SSL protocol
	 */
	public static String getSslProtocol() {
		// Returns null when no logger is set; SSLContext.getInstance then throws.
		String s = null;
		if (logger != null) s = logger.getSslProtocol();
		return s;
	}
	
	public static SessionHandle getSessionHandle() {
		SessionHandle s = null;
		if (logger != null) s = logger.getSessionHandle();
		return s;
	}
}
