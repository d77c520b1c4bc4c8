/*
 * Calls scanAfterRegistration with the flag given at construction, after preparing a looper;
 * Looper.prepare throws if the running thread already has one.
 */
package net.jalnero.junos.pulse.android.service;

import android.os.Looper;

final class FlaggedServiceRunnable implements Runnable {
    private final RemoteService service;
    private final boolean flag;

    FlaggedServiceRunnable(RemoteService service, boolean flag) {
        this.service = service;
        this.flag = flag;
    }

    @Override
    public final void run() {
        Looper.prepare();
        service.scanAfterRegistration(flag);
    }
}
