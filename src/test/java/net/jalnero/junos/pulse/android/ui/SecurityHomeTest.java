package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.Calendar;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The security home's boxes open their features while the licence runs; once it has run
 * out every box leads to the licence status instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityHomeTest {

    private Application app;

    @Before
    public void bindTheService() {
        app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
    }

    private static String opened(SecurityActivity home, int box) {
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(box).performClick();
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void boxesOpenTheirFeaturesWhileLicensed() {
        Calendar until = Calendar.getInstance();
        until.add(Calendar.YEAR, 1);
        PreferenceStore.setExpirationDate(until); // as the registration reply leaves it
        PreferenceStore.setVirusguardEnabled(true);
        PreferenceStore.setBackupActive(false);
        SecurityActivity home = Robolectric.buildActivity(SecurityActivity.class).setup().get();

        assertEquals(AntiVirusActivity.class.getName(), opened(home, R.id.security_av_layout));
        AntiVirusActivity antivirus = Robolectric.buildActivity(AntiVirusActivity.class).setup().get();
        assertEquals(DetectionsActivity.class.getName(), shadowOf(shadowOf(antivirus.getTabHost()).getSpecByTag("detections"))
                .getContentAsIntent().getComponent().getClassName());
        home.findViewById(R.id.security_backup_layout).performClick();
        Intent upsell = shadowOf(home).getNextStartedActivity();
        assertEquals(FeatureUpsellActivity.class.getName(), upsell.getComponent().getClassName());
        assertEquals(2, upsell.getIntExtra("securityFeatureName", -1));
    }

    @Test
    public void afterTheLicenceRanOutBoxesLeadToRegistration() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        PreferenceStore.setExpirationDate(yesterday);
        SecurityActivity home = Robolectric.buildActivity(SecurityActivity.class).setup().get();
        assertFalse(PreferenceStore.isApplicationEnabled());
        String opened = opened(home, R.id.security_av_layout);
        assertFalse(opened, opened.equals(AntiVirusActivity.class.getName()));
        assertEquals(ValidationStatusActivity.class.getName(), opened);
    }
}
