/*
 * Calls ServiceUtils.wipe for the service, then logs a fixed message whose text does not depend on
 * the wipe's outcome.
 */
package net.jalnero.junos.pulse.android.service;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.ServiceUtils;

final class WipeRunnable implements Runnable {
    private final RemoteService service;

    WipeRunnable(RemoteService remoteService) {
        this.service = remoteService;
    }

    @Override
    public final void run() {
        ServiceUtils.wipe(service);
        FileLogger.logDebug2("Finish Wiping ret = true");
    }
}
