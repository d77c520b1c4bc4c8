package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.ConnectionManager;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Jobs 4, 6 and 7 from the VPN tab against a gateway on this machine: a sign-in brings the tunnel
 * up (connecting, then connected, by the state broadcast, with the tunnel service in the
 * foreground), the status screen shows it, and the VPN tab's sign-out stops the tunnel and ends
 * the session.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    @Rule
    public TemporaryFolder keys = new TemporaryFolder();

    private static String state(StatusActivity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    private static String broadcastState(JunosApplication app, int index) {
        int seen = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (app.getString(R.string.vpn_action_name).equals(sent.getAction()) && ++seen == index) {
                return sent.getStringExtra("STATE");
            }
        }
        return null;
    }

    @Test
    public void signInBringsTheTunnelUpAndTheVpnTabStopsIt() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        try (Gateway gateway = new Gateway(keys.getRoot(), "gw", 443)) {
            new ConnectionManager().addConnection("https://" + gateway.host(), "Office", "alice", "Staff", "Users",
                    null, null, null, null);
            // the device runs the tunnel service that the VPN tab binds
            VpnServiceIcs tunnel = Robolectric.buildService(VpnServiceIcs.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnServiceIcs.class),
                    tunnel.onBind(new Intent()));
            ShadowVpnService.setPrepareResult(null); // the user has allowed the app's VPN before
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            Intent tab = shadowOf(shadowOf(home.getTabHost()).getSpecByTag("1")).getContentAsIntent();
            VPNActivity vpn = Robolectric.buildActivity(VPNActivity.class, tab).setup().get();
            Gateway.until(() -> app.getConnection().isBound());

            vpn.findViewById(R.id.sign_in).performClick();
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                    shadowOf(vpn).getNextStartedActivity()).setup().get();
            gateway.signIn(signIn);
            Gateway.until(() -> app.getConnection().getState() == 1);

            assertEquals(1, app.getConnection().getState());
            assertEquals(app.getString(R.string.vpn_action_connecting), broadcastState(app, 0));
            assertEquals(app.getString(R.string.vpn_action_connected), broadcastState(app, 1));
            ShadowService foreground = shadowOf(tunnel);
            assertEquals(574138, foreground.getLastForegroundNotificationId());
            assertTrue(app.getConfig().isConnected());

            StatusActivity status = Robolectric.buildActivity(StatusActivity.class).setup().get();
            assertEquals(app.getString(R.string.vpnconnected), state(status));
            assertEquals(gateway.host(), ((TextView) status.findViewById(R.id.server)).getText().toString());
            assertEquals(View.VISIBLE, status.findViewById(R.id.bsent).getVisibility());

            vpn.onResume();
            assertEquals(View.VISIBLE, vpn.findViewById(R.id.sign_out).getVisibility());
            vpn.findViewById(R.id.sign_out).performClick();
            Gateway.until(() -> !app.getConfig().isConnected());
            assertEquals(7, app.getConnection().getState());
            assertEquals(app.getString(R.string.vpn_action_disconnected), broadcastState(app, 2));
            assertTrue(foreground.isForegroundStopped());
            assertTrue(gateway.requested.contains("/dana-na/auth/logout.cgi"));
            assertFalse(app.getConfig().isConnected());
        }
    }
}
