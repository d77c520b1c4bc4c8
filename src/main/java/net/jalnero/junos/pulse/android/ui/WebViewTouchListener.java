/*
 * Gives the WebView focus on touch so page input fields can take keyboard input, without consuming
 * the touch.
 */
package net.jalnero.junos.pulse.android.ui;

import android.view.MotionEvent;
import android.view.View;

final class WebViewTouchListener implements View.OnTouchListener
{
	final WebActivity activity;

	WebViewTouchListener(final WebActivity activity)
	{
		this.activity = activity;
	}

	public final boolean onTouch(View v, MotionEvent event)
	{
		if(!activity.webView.hasFocus())
		{
			activity.webView.requestFocus();
		}
		// Returning false leaves the event to the WebView for scrolling and clicks.
		return false;
	}
}
