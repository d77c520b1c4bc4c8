package net.jalnero.junos.pulse.android.util;

/**
 * Parameterless callback for an action with no result.
 */
public interface ActionCallback {
	public void onAction();
}
