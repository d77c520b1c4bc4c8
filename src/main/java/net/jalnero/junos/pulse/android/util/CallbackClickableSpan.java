package net.jalnero.junos.pulse.android.util;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Forwards clicks on a span to a callback. A null listener makes the span inert.
 */
public final class CallbackClickableSpan extends ClickableSpan {

	private SpanClickListener callback;

	public CallbackClickableSpan(SpanClickListener listener) {
		callback = listener;
	}

	@Override
	public void onClick(View widget) {
		if(callback != null)
			callback.onClicked();
	}
}
