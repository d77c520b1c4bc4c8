/*
 * Calls RemoteService.runProfileUpdate on whichever thread or handler runs it.
 */
package net.jalnero.junos.pulse.android.service;

final class ServiceUpdateRunnable implements Runnable {
    private final RemoteService service;

    ServiceUpdateRunnable(RemoteService remoteService) {
        this.service = remoteService;
    }

    @Override
    public final void run() {
        service.runProfileUpdate();
    }
}
