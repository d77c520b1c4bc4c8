package net.jalnero.junos.pulse.android.vpn;

/**
 * Call back interface for startVpnService method Executed when the service is
 * ready
 */
public interface StartCallback {
	void onReady();
}
