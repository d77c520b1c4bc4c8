package net.jalnero.junos.pulse.android.vpnprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.ui.EulaActivity;
import net.jalnero.junos.pulse.android.ui.LaunchActivity;
import net.jalnero.junos.pulse.android.vpnservice.VpnServiceIcs;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** Another app adds, updates and deletes VPN profiles through the profile service's XML commands. */
@RunWith(RobolectricTestRunner.class)
public class VpnProfileApiTest {

    private static String command(String name, String body) {
        return "<commands><command><commandName>" + name + "</commandName>" + body + "</command></commands>";
    }

    private static VpnProfile named(JunosApplication app, String name) {
        for (Object p : app.getHistory()) {
            if (((VpnProfile) p).getDisplayName().equals(name)) {
                return (VpnProfile) p;
            }
        }
        return null;
    }

    @Test
    public void xmlCommandsAddUpdateAndDeleteAProfile() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        // the user has accepted the EULA
        Robolectric.buildActivity(LaunchActivity.class).setup();
        Robolectric.buildActivity(EulaActivity.class, shadowOf(app).getNextStartedActivity()).setup().get()
                .findViewById(R.id.terms_accept).performClick();
        // the profile service keeps the tunnel service bound
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VpnServiceIcs.class),
                Robolectric.buildService(VpnServiceIcs.class).create().get().onBind(new Intent()));
        VpnProfileService service = Robolectric.buildService(VpnProfileService.class).create().get();
        IVpnProfile api = new VpnProfileProxy(service.onBind(new Intent("net.jalnero.junos.pulse.android.vpnprofile.IVpnProfile")));

        // an app whose signature is not on the allowed list is turned away
        ShadowBinder.setCallingUid(Binder.getCallingUid() + 1);
        assertEquals(-12, api.addVPNConnection(command("addVPNConnection",
                "<connectionName>Partner</connectionName><url>vpn.partner.org</url>")));
        assertNull(named(app, "Partner"));

        ShadowBinder.setCallingUid(1000); // the platform's VPN framework
        assertEquals(1, api.addVPNConnection(command("addVPNConnection",
                "<connectionName>Partner</connectionName><url>vpn.partner.org</url><username>carol</username>"
                        + "<realm>Staff</realm><makeDefault>true</makeDefault>")));
        VpnProfile added = named(app, "Partner");
        assertEquals("https://vpn.partner.org", added.getUrl());
        assertEquals("carol", added.getUsername());
        assertEquals(added.getId(), app.getLastUpdate());
        // the same name again is refused
        assertEquals(-9, api.addVPNConnection(command("addVPNConnection",
                "<connectionName>Partner</connectionName><url>other.partner.org</url>")));

        assertEquals(1, api.addVPNConnection(command("updateVPNConnection",
                "<connectionName>Partner</connectionName><url>vpn2.partner.org</url><username>dave</username>")));
        assertEquals("dave", named(app, "Partner").getUsername());
        assertEquals("https://vpn2.partner.org", named(app, "Partner").getUrl());

        assertEquals(1, api.addVPNConnection(command("deleteVPNConnection", "<connectionName>Partner</connectionName>")));
        assertNull(named(app, "Partner"));
    }
}
