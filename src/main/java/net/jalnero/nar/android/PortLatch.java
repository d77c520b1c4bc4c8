package net.jalnero.nar.android;

/**
 * used by openSocket to wait until the port file has been written
 */
final class PortLatch {
	/**
	 * Read and written only while holding this latch object.
	 */
	Boolean signaled = false; 
}
