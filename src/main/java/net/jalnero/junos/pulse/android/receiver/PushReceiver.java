package net.jalnero.junos.pulse.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import net.jalnero.junos.pulse.android.iam.InAppMessage;
import net.jalnero.junos.pulse.android.iam.InAppMessageDb;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.AlarmSoundManager;
import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * The app's receiving end of the push service. Only messages from the management server's sender
 * id (the "from" extra, as PreferenceStore.getGcmSender holds it) are taken; the "command" extra
 * says what to do: "iam" adds the in-app message of the '|'-delimited "message" extra, sent at
 * "timestamp" (seconds); "lock" locks the device with the "key" extra as its password, "unlock"
 * unlocks it ("key" the password to leave, empty for none); "alarm" starts the scream alarm;
 * "wipe" wipes the device; "locate" sends the device's location. Commands run only while the app is
 * licensed, and the anti-theft ones only while their feature is on.
 */
public class PushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        PreferenceStore.initialize(context);
        String sender = PreferenceStore.getGcmSender();
        if (TextUtils.isEmpty(sender) || !sender.equals(intent.getStringExtra("from"))) {
            FileLogger.logWarn("Push message from an unknown sender ignored");
            return;
        }
        String command = intent.getStringExtra("command");
        FileLogger.logDebug("Push command " + command);
        if (!PreferenceStore.isApplicationEnabled()) {
            FileLogger.logWarn("Push command ignored: the app is not licensed");
            return;
        }
        // each anti-theft command runs only while its feature is on, as the anti-theft screen shows it
        boolean lock = PreferenceStore.isAntiTheftLockVisible() && PreferenceStore.isAntiTheftLockActive();
        if ("iam".equals(command)) {
            InAppMessage message = InAppMessageDb.parseCommand(String.valueOf(intent.getStringExtra("message")),
                    intent.getStringExtra("timestamp"));
            if (message != null) {
                InAppMessageDb.addMessage(context, message);
            }
        } else if ("lock".equals(command) && lock) {
            DeviceLockManager.lockScreen(context, intent.getStringExtra("key"), true);
        } else if ("unlock".equals(command) && lock) {
            DeviceLockManager.unlockScreen(context, intent.getStringExtra("key"));
        } else if ("alarm".equals(command)
                && PreferenceStore.isAntiTheftScreamVisible() && PreferenceStore.isAntiTheftScreamActive()) {
            AlarmSoundManager.startAlarm(context);
        } else if ("wipe".equals(command)
                && PreferenceStore.isAntiTheftWipeVisible() && PreferenceStore.isAntiTheftWipeActive()) {
            context.startService(new Intent(context, RemoteService.class).putExtra("wipe", true));
        } else if ("locate".equals(command)
                && PreferenceStore.isAntiTheftLocateVisible() && PreferenceStore.isAntiTheftLocateActive()) {
            context.startService(new Intent(context, RemoteService.class).putExtra("action", 25));
        }
    }
}
