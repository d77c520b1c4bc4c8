/*
 * Handler for the OK button on the alert that VpnCertCheckTask shows when the server certificate
 * is not trusted. It holds a reference to that task.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.DialogInterface;

final class CertFailureListener implements DialogInterface.OnClickListener {
    final VpnCertCheckTask task;

    CertFailureListener(VpnCertCheckTask vpnCertCheckTask) {
        this.task = vpnCertCheckTask;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
