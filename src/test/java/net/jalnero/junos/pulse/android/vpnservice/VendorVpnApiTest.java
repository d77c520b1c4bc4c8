package net.jalnero.junos.pulse.android.vpnservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.sec.a.a.a.a.a.b;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.ui.EulaActivity;
import net.jalnero.junos.pulse.android.ui.LaunchActivity;
import net.jalnero.junos.pulse.android.ui.SignInActivity;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The device vendor's VPN framework creates, lists, changes the mode of and removes a
 * profile, and starts and stops its tunnel against a gateway on this machine.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorVpnApiTest {

    @Rule
    public TemporaryFolder keys = new TemporaryFolder();

    private static final String PROFILE = "{\"KNOX_VPN_PARAMETERS\":{\"profile_attribute\":{\"profileName\":\"Container\","
            + "\"vpn_route_type\":0,\"host\":\"Vpn.Example.org\",\"isUserAuthEnabled\":true,\"vpn_type\":\"ssl\"},"
            + "\"ssl\":{\"basic\":{\"username\":\"frank\",\"password\":\"secret\",\"authentication_type\":0}},"
            + "\"vendor\":{\"realm\":\"Staff\",\"role\":\"Users\"}}}";

    private static VpnProfile named(JunosApplication app, String name) {
        for (Object p : app.getHistory()) {
            if (((VpnProfile) p).getDisplayName().equals(name)) {
                return (VpnProfile) p;
            }
        }
        return null;
    }

    /** The API as the platform's VPN framework reaches it, once the user has accepted the EULA. */
    private static b framework(JunosApplication app) {
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Robolectric.buildActivity(EulaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(R.id.terms_accept).performClick();
        // the service keeps the tunnel service bound
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnServiceIcs.class),
                Robolectric.buildService(VpnServiceIcs.class).create().get().onBind(new Intent()));
        b api = (b) Robolectric.buildService(VpnSamsungKnoxService.class).create().get().onBind(new Intent());
        ShadowBinder.setCallingUid(1000); // the platform's VPN framework
        return api;
    }

    @Test
    public void frameworkCreatesListsAndRemovesAProfile() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        b api = framework(app);
        assertEquals(0, api.createConnection(PROFILE));
        VpnProfile created = named(app, "Container");
        assertEquals("https://vpn.example.org", created.getUrl());
        assertEquals("frank", created.getUsername());
        assertEquals("Staff", created.getRealm());
        assertEquals(1, api.getAllConnections().size()); // the stored profiles, as given
        assertTrue(((String) api.getAllConnections().get(0)).contains("\"profileName\":\"Container\""));
        // a second profile of the same name is refused
        assertEquals(1, api.createConnection(PROFILE));

        // FIPS mode on: the profile stays the framework's, so it is still found
        assertEquals(0, api.setVpnModeOfOperation("Container", 1));
        assertEquals(1, api.getVpnModeOfOperation("Container"));
        assertEquals(0, api.removeConnection("Container"));
        assertNull(named(app, "Container"));
    }

    @Test
    public void frameworkStartsAndStopsTheTunnel() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        b api = framework(app);
        try (Gateway gateway = new Gateway(keys.getRoot(), "gw", 443)) {
            assertEquals(0, api.createConnection(PROFILE.replace("Vpn.Example.org", gateway.host())));
            ShadowVpnService.setPrepareResult(null); // the user has allowed the app's VPN before
            Gateway.until(() -> app.getConnection().isBound());

            assertEquals(0, api.startConnection("Container"));
            // the sign-in screen it opens is signed in by the gateway's page
            gateway.signIn(Robolectric.buildActivity(SignInActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get());
            Gateway.until(() -> app.getConnection().getState() == 1);
            assertEquals(1, app.getConnection().getState());

            assertEquals(0, api.stopConnection("Container"));
            assertEquals(7, app.getConnection().getState());
            Gateway.until(() -> !app.getConfig().isConnected());
            assertTrue(gateway.requested.contains("/dana-na/auth/logout.cgi"));
        }
    }
}
