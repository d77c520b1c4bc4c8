package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The anti-theft screen lists the features the policy turned on apart from those it left
 * off, and each visit shows them once.
 */
@RunWith(RobolectricTestRunner.class)
public class AntiTheftTest {

    /** The summaries of a section's feature rows. */
    private static String rows(AntiTheftActivity screen, int section) {
        StringBuilder found = new StringBuilder();
        ViewGroup panel = (ViewGroup) screen.findViewById(section);
        for (int i = 0; i < panel.getChildCount(); i++) {
            TextView summary = (TextView) panel.getChildAt(i).findViewById(R.id.anti_theft_item_summary);
            if (summary != null) {
                found.append(summary.getText()).append('\n');
            }
        }
        return found.toString();
    }

    @Test
    public void enabledAndDisabledFeaturesAreListedOnceEachVisit() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        // as the policy from the server leaves them: lock and locate on, wipe off, scream hidden
        PreferenceStore.setAntiTheftLockVisible(true);
        PreferenceStore.setAntiTheftLocateVisible(true);
        PreferenceStore.setAntiTheftWipeVisible(true);
        PreferenceStore.setAntiTheftWipeActive(false);
        PreferenceStore.setAntiTheftScreamVisible(false);
        PreferenceStore.setAntiTheftLockActive(false);
        PreferenceStore.setAntiTheftLocateActive(false);

        // a visit before the policy turned anything on has no enabled section; the next one has
        ActivityController<AntiTheftActivity> controller = Robolectric.buildActivity(AntiTheftActivity.class).setup();
        AntiTheftActivity screen = controller.get();
        assertEquals(View.GONE, screen.findViewById(R.id.anti_theft_section).getVisibility());
        PreferenceStore.setAntiTheftLockActive(true);
        PreferenceStore.setAntiTheftLocateActive(true);
        controller.pause().resume();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.anti_theft_section).getVisibility());
        String enabled = rows(screen, R.id.anti_theft_section);
        String disabled = rows(screen, R.id.anti_theft_section2);
        assertEquals(enabled, 2, enabled.split("\n").length); // lock and locate
        // wipe, and the password and storage encryption policies that the policy does not require
        assertEquals(disabled, 3, disabled.split("\n").length);
    }
}
