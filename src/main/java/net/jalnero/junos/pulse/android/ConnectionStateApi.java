package net.jalnero.junos.pulse.android;

/**
 * Connection flags, plus a one-shot record of whether the previous run ended while connected.
 */
public interface ConnectionStateApi {
	void setPendingRestart(boolean pendingRestart);

	boolean isConnected();

	/**
	 * Returns the stored flag once; later calls return false until the object is recreated.
	 */
	boolean consumeWasConnected();

	void markConnected();

	void markDisconnected();

	boolean isPendingRestart();

	/**
	 * Set while the host check asks for remediation, so the session has limited access.
	 */
	void setRemediation(boolean remediation);

	boolean isLimited();
}
