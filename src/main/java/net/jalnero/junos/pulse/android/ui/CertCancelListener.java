/*
 * Handler for the Cancel button on the certificate check's progress dialog. It interrupts the
 * background check and then dismisses that dialog itself.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class CertCancelListener implements DialogInterface.OnClickListener {
    final VpnCertCheckTask task;

    CertCancelListener(VpnCertCheckTask vpnCertCheckTask) {
        this.task = vpnCertCheckTask;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.task.cancel(true);
        this.task.progressDialog.dismiss();
    }
}
