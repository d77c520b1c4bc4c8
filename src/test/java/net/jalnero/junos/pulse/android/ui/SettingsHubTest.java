package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each row of the settings hub opens its screen; uninstalling asks first. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    private static String opened(SettingsActivity hub, View row) {
        row.performClick();
        return shadowOf(hub).getNextStartedActivity().getComponent().getClassName();
    }

    private static View rowWithText(SettingsActivity hub, String text) {
        ViewGroup rows = (ViewGroup) hub.findViewById(R.id.security_section).getParent();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAt(i) instanceof TextView
                    && ((TextView) rows.getChildAt(i)).getText().toString().equals(text)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void rowsOpenTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true); // licensed, as the registration reply leaves it
        PreferenceStore.setVirusguardEnabled(true);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RemoteService.class),
                Robolectric.buildService(RemoteService.class).create().get().onBind(new Intent()));
        SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        assertEquals(SecuritySettingsActivity.class.getName(), opened(hub, hub.findViewById(R.id.av_settings_button)));
        assertEquals(UpdateActivity.class.getName(), opened(hub, hub.findViewById(R.id.app_update_button)));
        assertEquals(SoftTokenManagementActivity.class.getName(), opened(hub, hub.findViewById(R.id.soft_token_mgm_layout)));
        assertEquals(SupportInfoActivity.class.getName(), opened(hub, rowWithText(hub, app.getString(R.string.support_info))));
        assertEquals(InstallCertificateActivity.class.getName(), opened(hub, hub.findViewById(R.id.add_cert_to_key_chain_button)));

        // uninstalling asks first, then opens the app's settings page where it is removed
        assertEquals(UninstallConfirmationActivity.class.getName(), opened(hub, hub.findViewById(R.id.uninstall_layout)));
        UninstallConfirmationActivity confirm = Robolectric.buildActivity(UninstallConfirmationActivity.class).setup().get();
        confirm.findViewById(R.id.ok).performClick();
        Intent settings = shadowOf(confirm).getNextStartedActivity();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(app.getPackageName(), settings.getData().getSchemeSpecificPart());
    }

    @Test
    public void homeMenuItemsOpenTheirScreens() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        int[] items = {R.id.menu_about, R.id.menu_settings, R.id.menu_support, R.id.menu_messages, R.id.menu_alerts,
                R.id.menu_register};
        Class<?>[] screens = {AboutActivity.class, SettingsActivity.class, SupportInfoActivity.class,
                IAMHistoryActivity.class, PulseNotificationActivity.class, SecurityRegisterActivity.class};
        android.view.Menu menu = new android.widget.PopupMenu(home, home.getWindow().getDecorView()).getMenu();
        assertTrue(home.onCreateOptionsMenu(menu)); // R.menu.home_menu, inflated
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            assertTrue(home.onOptionsItemSelected(menu.findItem(items[i])));
            assertEquals(screens[i].getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
