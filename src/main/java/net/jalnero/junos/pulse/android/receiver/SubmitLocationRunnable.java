/*
 * Sets the install status of the given source to 1 in the threat database, then starts
 * RemoteService with action 25. It runs on whatever thread executes it, prepares no looper and
 * catches nothing, so a failure in either step reaches that thread.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.Context;
import android.content.Intent;

import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.service.RemoteService;

final class SubmitLocationRunnable implements Runnable {
    private final Context context;
    private final String source;
    private final PackageReceiver receiver;

    SubmitLocationRunnable(PackageReceiver packageReceiver, Context context, String source) {
        this.receiver = packageReceiver;
        this.context = context;
        this.source = source;
    }

    @Override
    public final void run() {
        ThreatDatabase.updateSpywareInstallStatus(context, source, 1);
        Intent service = new Intent(context, RemoteService.class);
        service.setFlags(29);
        service.putExtra("action", 25);
        context.startService(service);
    }
}
