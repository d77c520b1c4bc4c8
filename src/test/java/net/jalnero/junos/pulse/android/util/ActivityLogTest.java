package net.jalnero.junos.pulse.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.ManagementServer;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.ui.LogsActivity;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The activity log is written through the app's own log strings and shown on the logs screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityLogTest {

    @Test
    public void logsScreenShowsTheLinesAndClearsThem() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityLog.open(context);
        ActivityLog.logInfo("scan finished");
        ActivityLog.logAutoRemove("com.example.bad");
        ActivityLog.closeStreams();
        String removed = new String(Files.readAllBytes(new File(context.getFilesDir(), "AutoRemove.txt").toPath()));
        assertTrue(removed, removed.contains("REMOVED: com.example.bad"));

        LogsActivity screen = Robolectric.buildActivity(LogsActivity.class).setup().get();
        TextView shown = (TextView) screen.findViewById(R.id.logs);
        assertTrue(shown.getText().toString(), shown.getText().toString().matches(
                "(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d INFO: scan finished\n.*INFO: com.example.bad\n"));

        // sending the logs exports them and gives them to the management server
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.result(""))) {
            screen.findViewById(R.id.send_logs).performClick();
            Intent send = shadowOf((android.app.Application) context).getNextStartedService();
            Robolectric.buildService(RemoteService.class, send).create().startCommand(0, 1);
            Gateway.until(() -> server.request(22) != null);
            assertTrue(server.request(22), server.request(22).contains("INFO: scan finished"));
        }

        ActivityLog.logAutoRemove("com.example.before");
        screen.findViewById(R.id.clear_logs).performClick();
        assertEquals("", shown.getText().toString());
        // what is logged after clearing goes to the new log
        ActivityLog.logAutoRemove("com.example.after");
        ActivityLog.closeStreams();
        removed = new String(Files.readAllBytes(new File(context.getFilesDir(), "AutoRemove.txt").toPath()));
        assertTrue(removed, removed.contains("REMOVED: com.example.after") && !removed.contains("com.example.before"));
    }

    @Test
    public void logRollsOverAtItsLimitAndReadsBackOldestFirst() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityLog.open(context);
        ActivityLog.logInfo("first");
        assertTrue(ActivityLog.readLogContents(context).endsWith("INFO: first\n"));

        ActivityLog.closeStreams();
        File log = new File(context.getFilesDir(), "JunosPulseActivityLog.txt");
        Files.write(log.toPath(), new byte[2 * 1024 * 1024]);
        ActivityLog.open(context);
        ActivityLog.logInfo("after roll");
        ActivityLog.closeStreams();
        assertTrue(new File(context.getFilesDir(), "JunosPulseActivityLog.txt.old").length() == 2 * 1024 * 1024);
        String all = ActivityLog.readLogContents(context);
        assertTrue(all.length() > 2 * 1024 * 1024 && all.endsWith("INFO: after roll\n"));
    }
}
