package net.jalnero.junos.pulse.android.mdm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.EnterpriseDeviceManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.ManagementServer;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.mdm.exchange.EasProfile;
import net.jalnero.junos.pulse.android.mdm.exchange.EasProfileStore;
import net.jalnero.junos.pulse.android.mdm.exchange.ExchangeAccountManager;
import net.jalnero.junos.pulse.android.receiver.EDMAppAdmin;
import net.jalnero.junos.pulse.android.receiver.PulseReceiver;
import net.jalnero.junos.pulse.android.scan.ScanController;
import net.jalnero.junos.pulse.android.service.RemoteService;
import net.jalnero.junos.pulse.android.ui.EASPopupActivity;
import net.jalnero.junos.pulse.android.util.CryptoUtils;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The profile update's reply carries the MDM profile, encrypted with the device's key; it
 * is decrypted and its VPN profile, restrictions, Wi-Fi network and Exchange account applied.
 */
@RunWith(RobolectricTestRunner.class)
public class MdmPolicyTest {

    private static final String POLICY = "<mdmProfile version=\"3\" uuid=\"p-1\" name=\"Corporate\">"
            + "<credentials><credential name=\"staff\"><username>erin</username><realm>Staff</realm>"
            + "<role>Users</role></credential></credentials>"
            + "<vpnProfiles><vpnProfile uuid=\"v-1\" name=\"Corp\"><url>http://corp.example.org</url>"
            + "<credential>staff</credential></vpnProfile></vpnProfiles>"
            + "<restrictions><allowCamera>false</allowCamera></restrictions>"
            + "<wifiNetworkConfigs><wifiNetworkConfig name=\"Office\"><ssid>corp-wifi</ssid><priority>1</priority>"
            + "</wifiNetworkConfig></wifiNetworkConfigs></mdmProfile>";

    /** The management server answers a profile update with the policy sealed under the key this device gave it. */
    private static void applyPolicy(String policy) throws Exception {
        String sealed = CryptoUtils.encrypt(PreferenceStore.getKey(), policy);
        try (ManagementServer server = new ManagementServer(request -> ManagementServer.result(
                "<mdmProfile>" + sealed + "</mdmProfile>"))) {
            Robolectric.buildService(RemoteService.class, new Intent().putExtra("action", 12)).create().startCommand(0, 1);
            for (int i = 0; i < 250 && ScanController.isRunning(); i++) {
                Thread.sleep(20);
            }
        }
    }

    @Test
    public void profileUpdateAppliesTheEncryptedPolicy() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true); // licensed, as the registration reply leaves it
        ComponentName admin = new ComponentName(app, EDMAppAdmin.class);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(admin); // the user made the app a device administrator

        applyPolicy(POLICY);

        assertEquals("Corporate", PreferenceStore.getMdmProfileName());
        VpnProfile corp = null;
        for (Object p : app.getHistory()) {
            if (((VpnProfile) p).getDisplayName().startsWith("Corp ")) {
                corp = (VpnProfile) p;
            }
        }
        assertEquals("Corp " + app.getString(R.string.profile_mdm_suffix), corp.getDisplayName());
        assertEquals("https://corp.example.org", corp.getUrl());
        assertEquals("erin", corp.getUsername());
        assertTrue(corp.isFlag1()); // read-only on the device
        assertTrue(dpm.getCameraDisabled(admin));
        android.net.wifi.WifiManager wifi = (android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        boolean configured = false;
        for (android.net.wifi.WifiConfiguration network : wifi.getConfiguredNetworks()) {
            configured |= "\"corp-wifi\"".equals(network.SSID);
        }
        assertTrue(configured);
    }

    /** The policy's Exchange account reaches the device's enterprise service once its password is given. */
    @Test
    public void exchangeAccountFromThePolicyIsAddedWithItsPassword() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        PreferenceStore.initialize(app);
        PreferenceStore.setApplicationEnabled(true);
        DevicePolicyManager dpm = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(app, EDMAppAdmin.class));
        // the device vendor's enterprise service, as the device offers it
        ((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService("enterprise_policy",
                new EnterpriseDeviceManager(app));

        applyPolicy("<mdmProfile version=\"3\" uuid=\"p-2\" name=\"Mail\"><activeSyncConfigs>"
                + "<activeSyncConfig uuid=\"e-1\"><userName>erin@example.org</userName><host>mail.example.org</host>"
                + "<domain>CORP</domain><password></password><syncLookbackDays>3</syncLookbackDays><useSSL>true</useSSL>"
                + "</activeSyncConfig></activeSyncConfigs></mdmProfile>");
        EasProfile account = (EasProfile) EasProfileStore.loadProfiles(EasProfileStore.MANAGED_EASES_KEY).get(0);
        ExchangeAccountManager accounts = new ExchangeAccountManager(app);
        assertTrue(accounts.getAccountId(account) < 0); // not yet: its password is asked for

        // the user opens the email notification and gives the password
        app.sendBroadcast(new Intent("StartEmail").setClass(app, PulseReceiver.class).putExtra("email", account.getEmail()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        EASPopupActivity popup = Robolectric.buildActivity(EASPopupActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) popup.findViewById(R.id.eas_password)).setText("s3cret");
        popup.findViewById(R.id.eas_popup_ok_button).performClick();
        assertTrue(popup.isFinishing());
        assertTrue(accounts.getAccountId(account) > 0);
    }
}
