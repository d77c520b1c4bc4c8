package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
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

/** A profile filled in on the create screen is stored and listed; a second one under its name is refused. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private static CreateProfileActivity fill(String name, String url) {
        // as the profile list's New button opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreateProfileActivity.class)
                .putExtra("databaseId", -1L);
        CreateProfileActivity screen = Robolectric.buildActivity(CreateProfileActivity.class, intent).setup().get();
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
    }
}
