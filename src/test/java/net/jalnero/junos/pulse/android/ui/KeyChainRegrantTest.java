package net.jalnero.junos.pulse.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;
import android.security.KeyChainException;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.util.ConnectionManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Jobs 4 and 31: a profile signs in with a key chain certificate that the app may no longer read;
 * the popup asks the user to grant it again, and the alias chosen there signs in at the gateway.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the device's trust store is the JVM's, which the test points at the gateway
@Config(shadows = KeyChainRegrantTest.DeviceKeyChain.class)
public class KeyChainRegrantTest {

    /** The device's key chain: it holds the user's key, which the app may read once it is granted. */
    @Implements(KeyChain.class)
    public static class DeviceKeyChain {
        static KeyStore held;
        static boolean granted;

        @Implementation
        protected static PrivateKey getPrivateKey(Context context, String alias) throws Exception {
            if (!granted) {
                throw new KeyChainException("access to " + alias + " not granted");
            }
            return (PrivateKey) held.getKey("gw", "secret".toCharArray());
        }

        @Implementation
        protected static X509Certificate[] getCertificateChain(Context context, String alias) throws Exception {
            if (!granted) {
                throw new KeyChainException("access to " + alias + " not granted");
            }
            return new X509Certificate[] {(X509Certificate) held.getCertificate("gw")};
        }
    }

    @Rule
    public TemporaryFolder keys = new TemporaryFolder();

    @After
    public void forgetTrust() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStoreType");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Test
    public void aliasChosenInThePopupSignsIn() throws Exception {
        JunosApplication app = (JunosApplication) RuntimeEnvironment.getApplication();
        try (Gateway gateway = new Gateway(keys.getRoot(), "gw", 443)) {
            System.setProperty("javax.net.ssl.trustStore", gateway.store.getPath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "secret");
            DeviceKeyChain.held = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(gateway.store)) {
                DeviceKeyChain.held.load(in, "secret".toCharArray());
            }
            DeviceKeyChain.granted = false;
            new ConnectionManager().addConnection("https://localhost", "Office", "alice", "Staff", "Users",
                    null, null, null, "otto-2024"); // the key chain alias of the profile's certificate
            SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class,
                    new Intent(app, SignInActivity.class).putExtra("profileName", "Office")).setup().get();
            String login = "https://localhost/dana-na/auth/url_default/login.cgi";
            signIn.startLoginThread(login); // as the page's login form asks for it

            ShadowActivity.IntentForResult[] asked = new ShadowActivity.IntentForResult[1];
            Gateway.until(() -> (asked[0] = shadowOf(signIn).getNextStartedActivityForResult()) != null);
            assertEquals(KeyStorePopupActivity.class.getName(), asked[0].intent.getComponent().getClassName());
            assertEquals("otto-2024", asked[0].intent.getStringExtra("aliasNameAIDL"));

            // backing out of the chooser leaves sign-in standing
            shadowOf(signIn).receiveResult(asked[0].intent, Activity.RESULT_CANCELED, null);

            KeyStorePopupActivity popup = Robolectric.buildActivity(KeyStorePopupActivity.class, asked[0].intent)
                    .setup().get();
            DeviceKeyChain.granted = true;
            popup.alias("otto-2024"); // the system chooser's answer
            shadowOf(signIn).receiveResult(asked[0].intent, shadowOf(popup).getResultCode(),
                    shadowOf(popup).getResultIntent());
            Gateway.until(() -> gateway.requested.contains("/dana-na/auth/url_default/login.cgi"));
            assertTrue(gateway.requested.contains("/dana-na/auth/url_default/login.cgi"));
        }
    }
}
