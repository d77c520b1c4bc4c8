package net.jalnero.junos.pulse.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.ActivityLog;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

/**
 * Shows the activity log; its buttons clear the logs or export them to external storage.
 * The file names are those the export writes under the app's folder there.
 */
public class LogsActivity extends Activity {

    public static final String ACTIVITY_LOG_FILE = "JunosPulseActivityLog.txt";
    public static final String ACTIVITY_LOG_OLD_FILE = "JunosPulseActivityLog.old.txt";
    public static final String DB_LOG_FILE = "db_log.txt";
    public static final String EXTRA_LOG_FILE = "AutoRemove.txt";
    public static final String EXTRA_LOG_OLD_FILE = "AutoRemove.txt.old";
    public static final String AV_LOG_FILE = "scan_log.txt";
    public static final String AV_LOG_OLD_FILE = "scan_log.txt.old";

    private TextView logsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.logs);
        logsView = (TextView) findViewById(R.id.logs);
        findViewById(R.id.clear_logs).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    ActivityLog.deleteActivityLogs(LogsActivity.this);
                    ActivityLog.deleteAutoRemoveLogs(LogsActivity.this);
                } catch (IOException e) {
                    FileLogger.logErrorWithThrowable("Failed to clear the logs", e);
                }
                showLog();
            }
        });
        findViewById(R.id.send_logs).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DeviceUtils.exportLogs(LogsActivity.this);
                // and to the management server
                startService(new Intent(LogsActivity.this, RemoteService.class).putExtra("action", DeviceUtils.SERVICE_ACTION_SEND_LOGS));
            }
        });
        showLog();
    }

    private void showLog() {
        String text = "";
        try {
            text = ActivityLog.readLogContents(this);
        } catch (IOException e) {
            FileLogger.logDebug("No activity log to show: " + e);
        }
        logsView.setText(text);
    }
}
