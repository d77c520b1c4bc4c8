/*
 * Background thread that starts RemoteService with the given number in the "action" extra, adding
 * scanCheck=false only for action 53. It prepares a looper first, and any exception while building
 * or sending the intent is swallowed, so a failed start goes unreported.
 */
package net.jalnero.junos.pulse.android.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import net.jalnero.junos.pulse.android.service.RemoteService;

final class ServiceStarterThread extends Thread {
    private final Context context;
    private final int action;
    private final PulseReceiver receiver;

    ServiceStarterThread(PulseReceiver pulseReceiver, Context context, int action) {
        this.receiver = pulseReceiver;
        this.context = context;
        this.action = action;
    }

    @Override
    public final void run() {
        Looper.prepare();
        try {
            Intent intent = new Intent(context, RemoteService.class);
            intent.setFlags(29);
            intent.putExtra("action", action);
            if (action == 53)
                intent.putExtra("scanCheck", false);
            context.startService(intent);
        } catch (Exception e) {}
    }
}
