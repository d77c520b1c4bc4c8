package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.jalnero.junos.pulse.android.scan2.RuleRecord;
import net.jalnero.junos.pulse.android.scan2.ThreatDatabase;
import net.jalnero.junos.pulse.android.util.NotificationHelper;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Raised notifications are listed as alerts or notifications by priority; a row opens its
 * screen, and a dismissable one acts and leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** The rows of a section, by their text. */
    private static List<View> rows(PulseNotificationActivity screen, int section, String containing) {
        List<View> found = new ArrayList<>();
        ViewGroup panel = (ViewGroup) screen.findViewById(section);
        for (int i = 0; i < panel.getChildCount(); i++) {
            TextView summary = (TextView) panel.getChildAt(i).findViewById(R.id.notification_item_summary);
            if (summary != null && summary.getText().toString().contains(containing)) {
                found.add(panel.getChildAt(i));
            }
        }
        return found;
    }

    private static boolean listed(int id) {
        for (int raised : NotificationHelper.getListNotifications(RuntimeEnvironment.getApplication())) {
            if (raised == id) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void alertsAndNotificationsAreListedOpenedAndDismissed() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        for (int id = 0; id < 15; id++) {
            // the list lives in the process, which earlier tests have run in
            NotificationHelper.removePulseNotification(app, id);
        }
        PreferenceStore.setApplicationEnabled(true); // licensed, as the registration reply leaves it
        // the user has accepted the EULA
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Robolectric.buildActivity(EulaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(R.id.terms_accept).performClick();
        shadowOf(app).clearNextStartedActivities();
        PreferenceStore.setVirusguardEnabled(true);
        RuleRecord found = new RuleRecord();
        found.setMalwareId("/sdcard/classes.dex");
        found.setVersion("Test.Marker");
        List<RuleRecord> detections = new ArrayList<>();
        detections.add(found);
        ThreatDatabase.addVirusDetections2(app, detections); // as a scan stores what it finds
        NotificationHelper.sendDetectionsInfo(app);
        NotificationHelper.addPulseNotification(app, 4, 0); // an app update
        NotificationHelper.addPulseNotification(app, 6, 0); // the alarm sounding

        PulseNotificationActivity screen = Robolectric.buildActivity(PulseNotificationActivity.class).setup().get();
        String detection = app.getString(R.string.detection_notification_title);
        String update = app.getString(R.string.app_update_notification_title);
        String alarm = app.getString(R.string.alarm_notification_title);
        assertEquals(1, rows(screen, R.id.notification_section, detection).size());
        assertEquals(1, rows(screen, R.id.notification_section, alarm).size());
        assertEquals(1, rows(screen, R.id.notification_section2, update).size());

        rows(screen, R.id.notification_section, detection).get(0).performClick();
        assertEquals(DetectionsActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(listed(0));

        rows(screen, R.id.notification_section, alarm).get(0).performClick();
        boolean dismissed = false;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            dismissed |= "AlarmDismiss".equals(sent.getAction());
        }
        assertTrue(dismissed);
        assertFalse(listed(6));
    }
}
