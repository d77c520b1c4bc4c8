package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

/** The scan period picked in the settings' period dialog is kept and the scan alarm follows it. */
@RunWith(RobolectricTestRunner.class)
public class ScanScheduleTest {

    @Test
    public void weeklyScanPickedInTheDialogSchedulesTheAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true); // licensed, as the registration reply leaves it
        PreferenceStore.setVirusguardEnabled(true);
        PreferenceStore.setScanPeriod(24);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
        SecuritySettingsActivity settings = Robolectric.buildActivity(SecuritySettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        settings.findViewById(R.id.settings_autoscan_layout).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(settings).getNextStartedActivityForResult();
        PeriodicDialogActivity dialog = Robolectric.buildActivity(PeriodicDialogActivity.class, ask.intent).setup().get();
        RadioGroup options = (RadioGroup) dialog.findViewById(R.id.periodOptions);
        for (int i = 0; i < options.getChildCount(); i++) {
            if (((RadioButton) options.getChildAt(i)).getText().toString().equals("Weekly")) {
                options.check(options.getChildAt(i).getId());
            }
        }
        dialog.findViewById(R.id.ok).performClick();
        shadowOf(settings).receiveResult(ask.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());

        assertEquals(168, PreferenceStore.getScanPeriod());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long interval = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if ("ScanUpdate".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                interval = alarm.interval;
            }
        }
        assertEquals(168 * 60 * 60 * 1000L, interval);
    }
}
