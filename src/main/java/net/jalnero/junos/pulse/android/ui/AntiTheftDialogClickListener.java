/*
 * Dialog button handler that responds to every button, whatever its index, by calling the
 * anti-theft activity's openUpsellPage.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class AntiTheftDialogClickListener implements DialogInterface.OnClickListener {
    final AntiTheftActivity activity;
    AntiTheftDialogClickListener(AntiTheftActivity activity) { this.activity = activity; }
    @Override
    public final void onClick(DialogInterface dialog, int which) { activity.openUpsellPage(); }
}
