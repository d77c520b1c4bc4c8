package net.jalnero.nar;

/**
 * A handle to the user session.
 */
public interface SessionHandle {
	
	/**
	 * Invoked when the session ends
	 */
	void onSessionEnd();
}
