/*
 * Callback pair through which a service connection reports gaining and losing its bound service.
 */
package net.jalnero.junos.pulse.android.service;

public interface ConnectionListener {
	public void onConnected();

	public void onDisconnected();

}
