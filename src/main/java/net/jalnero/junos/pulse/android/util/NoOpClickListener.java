package net.jalnero.junos.pulse.android.util;

import android.content.DialogInterface;

/**
 * Close button for the info-only certificate dialog.
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {	}
}
