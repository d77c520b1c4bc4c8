/*
 * Has BackupManager prepare the report, then issues request 21, so the request follows
 * preparation.
 */
package net.jalnero.junos.pulse.android.service;

import net.jalnero.junos.pulse.android.backup.BackupManager;

final class ReportThread extends Thread {
    private final RemoteService service;


    ReportThread(RemoteService service) {
        this.service = service;
    }

    @Override
	public final void run() {
		BackupManager.getInstance(service).prepareReport();
		service.runSoapRequest(21);
	}
}
