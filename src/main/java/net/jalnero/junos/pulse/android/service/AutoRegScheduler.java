package net.jalnero.junos.pulse.android.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import net.jalnero.junos.pulse.android.receiver.AutoRegRetryReceiver;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse.android.util.DeviceUtils;
import net.jalnero.junos.pulse.android.util.FileLogger;

/**
 * Keeps at most one auto-registration alarm outstanding; all state changes are synchronized on
 * this instance.
 */
final class AutoRegScheduler {

    final RemoteService service;
    private boolean scheduled;
    private long scheduleTime;

    private AutoRegScheduler(RemoteService service) {
        this.service = service;
        scheduled = false;
        // A scheduleTime of -1 matches no alarm until schedule() stores a real time.
        scheduleTime = -1;
    }

    /**
     * The byte parameter is ignored and only selects this constructor.
     */
    AutoRegScheduler(RemoteService service, byte ignored) {
        this(service);
    }

    /*
     * This function will schedule registration if application is licensed and
     * auto-registration if pending for completion.
     * This function only schedules if the currently scheduled autoReg is not done
     */
    final synchronized void schedule() {
        // Start when it is licensed or if auto-registration is set
        if (!scheduled && (DeviceUtils.checkLicense(service) ||
                (PreferenceStore.getAutoRegistrationState() == 4)) &&
                PreferenceStore.hasAutoRegistrationUrl() &&
                PreferenceStore.getAutoRegistrationState() != 3) {

            FileLogger.logDebug("autRegEngine schedule called");
            // Stays true until resetScheduled(), so repeated calls do not stack alarms.
            scheduled = true;

            // Get the retry time for the alarm
            long delay_time = PreferenceStore.getAutoRegistrationRetry();
            // This time is put in the alarm intent so shouldSendServerCommand() can tell this
            // alarm from older ones.
            scheduleTime = new Date().getTime();

            Intent i = new Intent(service, AutoRegRetryReceiver.class);
            i.putExtra("scheduleTime", scheduleTime);
            // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending alarm intent
            // for AutoRegRetryReceiver.
            PendingIntent scheduledIntent = PendingIntent.getBroadcast(
                    service, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            // Schedule an alarm.
            AlarmManager alarms =
                    (AlarmManager) service.getSystemService(Context.ALARM_SERVICE);
            // delay_time is passed as the absolute RTC trigger time, not added to the current
            // time.
            alarms.set(AlarmManager.RTC_WAKEUP, delay_time, scheduledIntent);
        }
    }

    /*
     * Checks whether this call matches the alarm scheduled by schedule().
     *
     * @param: scheduleTime - the scheduleTime of the alarm set by schedule(), or 0.
     * @return: true - if the time matches and the application is licensed or
     *                 auto-registration state is 4, otherwise false.
     */
    final synchronized boolean shouldSendServerCommand(long scheduleTime) {
        boolean isTimeMatched = false;

        // A caller passing 0 always matches; otherwise only the latest scheduled time matches.
        if (scheduleTime == 0 || this.scheduleTime == scheduleTime) {
            FileLogger.logDebug("shouldSendServerCommand scheduleTime:" + scheduleTime);

            // Set this to 0 right away
            this.scheduleTime = 0;
            if (DeviceUtils.checkLicense(service) ||
                    (PreferenceStore.getAutoRegistrationState() == 4)) {
                isTimeMatched = true;
            }
        }

        return isTimeMatched;
    }

    /*
     * Let the scheduler know that we are done with the autoRegEngine call with succeed or fail.
     */
    final synchronized void resetScheduled() {
        // Clearing scheduled allows the next schedule() call to set a new alarm.
        scheduled = false;
        if (PreferenceStore.isApplicationEnabled() &&
                PreferenceStore.getAutoRegistrationState() != 5) {
            // Auto-registration restarts unless the app is disabled or the state is 5.
            RemoteService.startAutoRegistration(service);
        }
    }
}
