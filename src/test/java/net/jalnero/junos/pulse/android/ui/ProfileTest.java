package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Profiles made on the create screen are stored and listed, a second one under a taken name is
 * refused; the same screen opened on a profile edits it, makes it the default and deletes it.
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

    @Test
    public void editMakeDefaultDelete() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        fill("Lab", "lab.example.org").findViewById(R.id.create_profile).performClick();
        fill("Home", "home.example.org").findViewById(R.id.create_profile).performClick();
        long lab = named("Lab").getId();
        long home = named("Home").getId();

        CreateProfileActivity edit = open(lab);
        ((EditText) edit.findViewById(R.id.profile_username)).setText("bob");
        edit.findViewById(R.id.save_profile).performClick();
        assertEquals("bob", app.getProfile(lab).getUsername());

        open(home).findViewById(R.id.make_active_profile).performClick();
        assertEquals(home, app.getLastUpdate());

        open(lab).findViewById(R.id.delete_profile).performClick();
        assertNull(named("Lab"));
        assertEquals("Home", named("Home").getDisplayName());
    }
}
