package net.jalnero.junos.pulse.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Finishes the hosting activity; the context must be an Activity.
 */
final class FinishClickListener implements DialogInterface.OnClickListener {
	
	final Context context;

	FinishClickListener(Context context) {
		this.context = context;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		((Activity)context).finish();
	}
}
