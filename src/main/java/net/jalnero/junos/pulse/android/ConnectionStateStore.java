/*
 * Keeps the VPN connection flags in memory and mirrors the connected flag to private shared
 * preferences, so that a later construction can report whether the previous run ended connected.
 * The constructor reads that saved value once, and consumeWasConnected hands it out a single time
 * before clearing it. markConnected and markDisconnected write the current value back through
 * persistState.
 */
package net.jalnero.junos.pulse.android;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConnectionStateStore implements ConnectionStateApi {
	Context context = null;
	private boolean wasConnected;
	/**
	 * The connected, restart and limited flags are volatile, so reads from other threads see the
	 * latest write; wasConnected is not volatile.
	 */
	private volatile boolean connected;
	private volatile boolean pendingRestart;
	private volatile boolean limited;
	public static final String KEY_CONNECTION_STATUS = "ConnectionStatus";
	public static final String PREFS_NAME = "Connection";

	public ConnectionStateStore(Context context) {
		this.context = context;
		SharedPreferences settings = this.context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		wasConnected = settings.getBoolean(
				ConnectionStateStore.KEY_CONNECTION_STATUS, false);
		connected = false;
		pendingRestart = false;
	}

	private void persistState() {
		// Returns early when there is no context. Only the connected flag is persisted;
		// pendingRestart and limited never are.
		if (context == null)
			return;
		SharedPreferences settings = context.getSharedPreferences(
				PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(KEY_CONNECTION_STATUS, connected);
		editor.commit();
	}

	@Override
	public final void setPendingRestart(boolean restart) {
		pendingRestart = restart;
	}

	@Override
	public final boolean isConnected() {
		return connected;
	}

	@Override
	public final boolean consumeWasConnected() {
		boolean was = wasConnected;
		wasConnected = false;
		return was;
	}

	@Override
	public final void markConnected() {
		connected = true;
		persistState();
	}

	@Override
	public final void markDisconnected() {
		connected = false;
		persistState();
		// Disconnecting also clears any pending restart, after the persisted write.
		pendingRestart = false;
	}

	@Override
	public final boolean isPendingRestart() {
		return pendingRestart;
	}

	@Override
	public final void setRemediation(boolean remediation) {
		limited = remediation;
	}

	@Override
	public final boolean isLimited() {
		return limited;
	}
}
