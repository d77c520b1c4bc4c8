package net.jalnero.junos.pulse.android.scan2;

import android.os.Handler;
import android.os.Message;

import net.jalnero.junos.pulse.android.util.AppLog;

/**
 * Receives the scan report logger's lines (0 a line, 2 the whole scan log, 3 an error) and writes
 * them to the debug log.
 */
final class ScanMessageHandler extends Handler {
    final ScanTask task;

    ScanMessageHandler(ScanTask task) {
        this.task = task;
    }

    @Override
    public void handleMessage(Message msg) {
        String text = msg.getData().getString("msg");
        if (msg.what == 3) {
            AppLog.logError2(text);
        } else {
            AppLog.logDebug(text);
        }
    }
}
