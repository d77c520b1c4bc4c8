package net.jalnero.nar.android;

/**
 * used by awaitHandshake to wait until a handshake completes
 */
final class HandshakeLatch {
	/**
	 * Read and written only while holding this latch object.
	 */
	Boolean signaled = false;
}
