package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The launch router shows the EULA first; once it is accepted the app goes on to its home screen,
 * or to the minimal screen in the minimal UI mode.
 */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Test
    public void eulaFirstThenHome() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent eula = shadowOf(app).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), eula.getComponent().getClassName());
        assertNotNull(eula.getStringExtra("eulaMD5"));

        EulaActivity screen = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
        screen.findViewById(R.id.terms_accept).performClick();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), relaunch.getComponent().getClassName());
        assertEquals(eula.getStringExtra("eulaMD5"), PreferenceStore.getStringPref("acceptedEulaMD5"));

        Robolectric.buildActivity(LaunchActivity.class, relaunch).setup();
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        // in the minimal UI mode (a licensed app's policy) the start opens the minimal screen instead
        PreferenceStore.setApplicationEnabled(true);
        PreferenceStore.setUiMode(2);
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent minimal = shadowOf(app).getNextStartedActivity();
        assertEquals(MinimalUiActivity.class.getName(), minimal.getComponent().getClassName());
        Robolectric.buildActivity(MinimalUiActivity.class, minimal).setup().get().findViewById(R.id.minimal_custom_button).performClick();
        assertEquals(app.getString(R.string.minimal_custom_url), shadowOf(app).getNextStartedActivity().getStringExtra("upsellUrl")); // its button opens the upsell page
        PreferenceStore.setUiMode(0); // the store outlives this test
        PreferenceStore.setApplicationEnabled(false);
    }

    @Test
    public void declineLeaves() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Intent eula = shadowOf(app).getNextStartedActivity();
        EulaActivity screen = Robolectric.buildActivity(EulaActivity.class, eula).setup().get();
        screen.findViewById(R.id.terms_decline).performClick();
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
