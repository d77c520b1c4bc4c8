package net.jalnero.nar.android;

import net.jalnero.nar.SessionHandle;

/**
 * Session handle whose end callback does nothing.
 */
public final class NoOpSession implements SessionHandle
{
	/**
	 * nothing needs to be done when the session ends
	 */
	@Override
	public final void onSessionEnd()
	{
	}
}
