package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Jobs 6 and 7: once signed in, the status screen shows the gateway and the tunnel's state: starting
 * while the tunnel service binds, then what the tunnel engine reports (the stand-in engine here
 * cannot carry a tunnel); traffic rows show only while connected.
 */
@RunWith(RobolectricTestRunner.class)
public class StatusTest {

    private static String state(StatusActivity screen) {
        return ((TextView) screen.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void statusFollowsTheTunnelService() {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        app.getBookmarkSource("gw.example.invalid"); // the session that sign-in starts

        StatusActivity screen = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertEquals(app.getString(R.string.vpn_initializing), state(screen));
        assertEquals("gw.example.invalid", ((TextView) screen.findViewById(R.id.server)).getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.bsent).getVisibility());

        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnServiceIcs.class),
                Robolectric.buildService(VpnServiceIcs.class).create().get().onBind(new Intent()));
        app.getConnection().startVpnService(null);
        shadowOf(Looper.getMainLooper()).idle();
        StatusActivity again = Robolectric.buildActivity(StatusActivity.class).setup().get();
        assertEquals(app.getString(R.string.vpnnotsupported), state(again));
    }
}
