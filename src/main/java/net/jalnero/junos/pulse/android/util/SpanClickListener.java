package net.jalnero.junos.pulse.android.util;

/**
 * Callback for a click on a CallbackClickableSpan.
 */
public interface SpanClickListener {

	public void onClicked();
}
