/*
 * Thread wrapper around LocationHelper.requestLocation for the stub's service and handler. Its
 * run() only logs an exception, including a SecurityException from the location manager, so a
 * failed request never reaches the handler's thread.
 */
package net.jalnero.junos.pulse.android.service;

import net.jalnero.junos.pulse.android.util.FileLogger;

final class GpsUpdateThread extends Thread {
    private final RemoteServiceStub service;

    GpsUpdateThread(RemoteServiceStub remoteServiceStub, String name) {
        super(name);
        this.service = remoteServiceStub;
    }

    /**
     * Detect what location provider is available, and request a location fix from it
     */
    @Override
    public final void run() {
        try {
            LocationHelper.requestLocation(service.service, service.service.handler);
        } catch (SecurityException e) {
            FileLogger.logError2("gpsUpdate exception: " + e);
        } catch (Exception e) {
            FileLogger.logError2("gpsUpdate exception: " + e);
        }
    }
}
