package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Profiles made on the create screen are stored and listed, a second one under a taken name or
 * with no name is refused; from the home screen's profiles tab two are made, one edited, made the
 * default and viewed read-only once locked, the other deleted, and the stored rows show it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static CreateProfileActivity open(long id) {
        // as the profile list opens it; -1 is a new profile
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateProfileActivity.class)
                .putExtra("databaseId", id);
        return Robolectric.buildActivity(CreateProfileActivity.class, intent).setup().get();
    }

    private static VpnProfile named(String name) {
        for (Object p : ((JunosApplication) RuntimeEnvironment.getApplication()).getHistory()) {
            if (((VpnProfile) p).getDisplayName().equals(name)) {
                return (VpnProfile) p;
            }
        }
        return null;
    }

    private static CreateProfileActivity fill(String name, String url) {
        CreateProfileActivity screen = open(-1);
        ((EditText) screen.findViewById(R.id.profile_name)).setText(name);
        ((EditText) screen.findViewById(R.id.profile_url)).setText(url);
        ((EditText) screen.findViewById(R.id.profile_username)).setText("alice");
        return screen;
    }

    @Test
    public void createdProfileIsListed() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        int before = app.getHistory().size();
        CreateProfileActivity screen = fill("Office", "vpn.example.org");
        screen.findViewById(R.id.create_profile).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(before + 1, app.getHistory().size());
        VpnProfile stored = (VpnProfile) app.getHistory().get(app.getHistory().size() - 1);
        assertEquals("Office", stored.getDisplayName());
        assertTrue(stored.getUrl().startsWith("https://vpn.example.org"));
        assertEquals("alice", stored.getUsername());

        CreateProfileActivity again = fill("Office", "other.example.org");
        again.findViewById(R.id.create_profile).performClick();
        assertEquals(before + 1, app.getHistory().size());

        CreateProfileActivity unnamed = fill("", "other.example.org");
        unnamed.findViewById(R.id.create_profile).performClick();
        assertEquals(before + 1, app.getHistory().size());
        assertNotNull(((EditText) unnamed.findViewById(R.id.profile_name)).getError());
    }

    /** Runs a row's context-menu entry the way a long press and a tap in the menu do. */
    private static boolean contextAction(ProfileActivity list, String name, int itemId) {
        ListView rows = list.getListView();
        shadowOf(rows).populateItems();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((VpnProfile) rows.getChildAt(i).getTag()).getDisplayName().equals(name)) {
                rows.showContextMenuForChild(rows.getChildAt(i));
            }
        }
        ListView menu = ShadowAlertDialog.getLatestAlertDialog().getListView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                return menu.performItemClick(null, i, 0);
            }
        }
        return false;
    }

    private static List<String> listed(ProfileActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            names.add(((VpnProfile) list.getListAdapter().getItem(i)).getDisplayName());
        }
        return names;
    }

    @Test
    public void profilesTabCreateViewEditDefaultDelete() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent tab = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("5")).getContentAsIntent();
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class, tab).setup();
        ProfileActivity list = controller.get();

        for (String name : new String[] {"Lab", "Home"}) {
            list.findViewById(R.id.new_profile).performClick();
            CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            ((EditText) create.findViewById(R.id.profile_name)).setText(name);
            ((EditText) create.findViewById(R.id.profile_url)).setText(name.toLowerCase() + ".example.org");
            ((EditText) create.findViewById(R.id.profile_username)).setText("alice");
            ((EditText) create.findViewById(R.id.profile_realm)).setText("Staff");
            ((EditText) create.findViewById(R.id.profile_role)).setText("Users");
            // certificate on file: the spinner opens the certificate screen, whose paths come back
            ((Spinner) create.findViewById(R.id.authentication_type_spinner)).setSelection(1);
            Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
            CertificateActivity cert = Robolectric.buildActivity(CertificateActivity.class, pick).setup().get();
            ((EditText) cert.findViewById(R.id.certificate_path)).setText("/sdcard/" + name + ".crt");
            ((EditText) cert.findViewById(R.id.key_path)).setText("/sdcard/" + name + ".key");
            cert.findViewById(R.id.create_profile).performClick();
            shadowOf(create).receiveResult(pick, shadowOf(cert).getResultCode(), shadowOf(cert).getResultIntent());
            create.findViewById(R.id.create_profile).performClick();
            assertTrue(create.isFinishing());
        }
        controller.pause().resume();
        assertEquals(Arrays.asList("Lab", "Home"), listed(list));
        assertEquals("/sdcard/Lab.crt", named("Lab").getToken());

        shadowOf(list.getListView()).performItemClick(1);
        CreateProfileActivity edit = Robolectric.buildActivity(CreateProfileActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) edit.findViewById(R.id.profile_username)).setText("bob");
        edit.findViewById(R.id.save_profile).performClick();
        assertTrue(contextAction(list, "Home", R.id.profile_menu_default));
        assertTrue(contextAction(list, "Lab", R.id.profile_menu_delete));
        assertEquals(Arrays.asList("Home"), listed(list));

        // a profile the MDM policy locked opens read-only and can no longer be edited or deleted
        named("Home").setFlag1();
        shadowOf(list.getListView()).performItemClick(0);
        ViewProfileActivity view = Robolectric.buildActivity(ViewProfileActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        assertEquals("Home", ((TextView) view.findViewById(R.id.profile_name_value)).getText().toString());
        assertEquals(view.getString(R.string.authTypeCertificateOnFile),
                ((TextView) view.findViewById(R.id.profile_authentication_type_value)).getText().toString());
        assertEquals(View.GONE, view.findViewById(R.id.profile_username_value).getVisibility());
        assertEquals("Staff", ((TextView) view.findViewById(R.id.profile_realm_value)).getText().toString());
        assertFalse(contextAction(list, "Home", R.id.profile_menu_edit));
        assertFalse(contextAction(list, "Home", R.id.profile_menu_delete));

        // after a restart the list is read back from the stored rows
        app.setHistory(new ArrayList());
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, tab).setup().get();
        assertEquals(Arrays.asList("Home"), listed(again));
        VpnProfile stored = named("Home");
        assertEquals("bob", stored.getUsername());
        assertEquals("Users", stored.getRole());
        assertEquals("/sdcard/Home.key", stored.getPassword());
        assertEquals(stored.getId(), app.getLastUpdate());
    }
}
