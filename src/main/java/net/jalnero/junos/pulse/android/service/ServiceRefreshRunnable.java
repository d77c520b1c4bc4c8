/*
 * Calls RemoteService.refreshThreats on whichever thread or handler runs it.
 */
package net.jalnero.junos.pulse.android.service;

final class ServiceRefreshRunnable implements Runnable {
    final RemoteService service;

    ServiceRefreshRunnable(RemoteService remoteService) {
        this.service = remoteService;
    }

    @Override
    public final void run() {
        service.refreshThreats();
    }
}
