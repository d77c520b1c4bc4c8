package net.jalnero.junos.pulse.android.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.sec.a.a.a.a.a.b;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.ui.EulaActivity;
import net.jalnero.junos.pulse.android.ui.LaunchActivity;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** Job 12: the device vendor's VPN framework creates, lists, reads and removes a profile. */
@RunWith(RobolectricTestRunner.class)
public class VendorVpnApiTest {

    private static VpnProfile named(JunosApplication app, String name) {
        for (Object p : app.getHistory()) {
            if (((VpnProfile) p).getDisplayName().equals(name)) {
                return (VpnProfile) p;
            }
        }
        return null;
    }

    @Test
    public void frameworkCreatesListsAndRemovesAProfile() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        // the user has accepted the EULA
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Robolectric.buildActivity(EulaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(R.id.terms_accept).performClick();
        // the service keeps the tunnel service bound
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnServiceIcs.class),
                Robolectric.buildService(VpnServiceIcs.class).create().get().onBind(new Intent()));
        b api = (b) Robolectric.buildService(VpnSamsungKnoxService.class).create().get().onBind(new Intent());

        ShadowBinder.setCallingUid(1000); // the platform's VPN framework
        String profile = "{\"KNOX_VPN_PARAMETERS\":{\"profile_attribute\":{\"profileName\":\"Container\","
                + "\"vpn_route_type\":0,\"host\":\"Vpn.Example.org\",\"isUserAuthEnabled\":true,\"vpn_type\":\"ssl\"},"
                + "\"ssl\":{\"basic\":{\"username\":\"frank\",\"password\":\"secret\",\"authentication_type\":0}},"
                + "\"vendor\":{\"realm\":\"Staff\",\"role\":\"Users\"}}}";
        assertEquals(0, api.createConnection(profile));
        VpnProfile created = named(app, "Container");
        assertEquals("https://vpn.example.org", created.getUrl());
        assertEquals("frank", created.getUsername());
        assertEquals("Staff", created.getRealm());
        assertEquals(1, api.getAllConnections().size()); // the stored profiles, as given
        assertTrue(((String) api.getAllConnections().get(0)).contains("\"profileName\":\"Container\""));
        // a second profile of the same name is refused
        assertEquals(1, api.createConnection(profile));

        assertEquals(0, api.removeConnection("Container"));
        assertNull(named(app, "Container"));
    }
}
