package com.norvarix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.EditText;

import com.pridarix.norvarix.protocol.crypto.NorvaRixConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;

import net.jalnero.junos.pulse.android.Gateway;
import net.jalnero.junos.pulse.android.ui.RSAImportTokenActivity;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A token provisioned over CT-KIP from the URL and activation code typed on the import
 * screen, against a provisioning server played here: it checks the activation code, answers the
 * client's hello with its RSA key and nonce, decrypts the client's nonce and finishes with the
 * MAC over the session key both sides derive. Each run's client nonce is random.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static String between(String text, String start, String end) {
        int from = text.indexOf(start) + start.length();
        return text.substring(from, text.indexOf(end, from));
    }

    /** A provisioning server for one token; records each client nonce it decrypts. */
    private static HttpServer server(String activationCode, String nickname, List<byte[]> nonces) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keys.getPublic();
        byte[] modulus = publicKey.getModulus().toByteArray();
        byte[] serverNonce = new byte[16];
        Arrays.fill(serverNonce, (byte) 7);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ctkip", exchange -> {
            String request = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            String kip = new String(Base64.getDecoder().decode(between(request, "<Request>", "</Request>")), "UTF-8");
            String reply;
            if (!activationCode.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply = null;
            } else if (kip.contains("<ClientHello")) {
                reply = "<ServerHello Status=\"Continue\" Version=\"1.0\" SessionID=\"s1\"><ds:KeyValue><ds:RSAKeyValue>"
                        + "<ds:Modulus>" + b64(modulus) + "</ds:Modulus><ds:Exponent>"
                        + b64(publicKey.getPublicExponent().toByteArray()) + "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue>"
                        + "<Payload><Nonce>" + b64(serverNonce) + "</Nonce></Payload><Extensions></Extensions></ServerHello>";
            } else {
                try {
                    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
                    byte[] clientNonce = rsa.doFinal(Base64.getDecoder().decode(between(kip, "<EncryptedNonce xmlns=\"\">", "</EncryptedNonce>")));
                    nonces.add(clientNonce);
                    String prf = NorvaRixConstants.prfAesUri;
                    byte[] sessionKey = KipPrf.deriveSessionKey(clientNonce, serverNonce, modulus, prf);
                    reply = "<ServerFinished Status=\"Success\"><TokenID>" + b64("T1".getBytes()) + "</TokenID><KeyID>"
                            + b64("K1".getBytes()) + "</KeyID><KeyExpiryDate>2035-01-01T00:00:00Z</KeyExpiryDate>"
                            + "<OTPFormat>Decimal</OTPFormat><OTPLength>8</OTPLength><OTPMode><Time TimeInterval=\"60\"/></OTPMode>"
                            + "<Mac>" + b64(KipPrf.computeMac(clientNonce, sessionKey, prf)) + "</Mac></ServerFinished>";
                } catch (Exception e) {
                    reply = null;
                }
            }
            byte[] body = reply == null ? new byte[0] : ("<soapenv:Envelope><soapenv:Body><ServerResponse><AuthData></AuthData>"
                    + "<ProvisioningData>" + b64(("<?xml version=\"1.0\"?><ProvisioningData><Nickname>" + nickname + "</Nickname><PinType>0</PinType>"
                    + "<AddPIN>0</AddPIN></ProvisioningData>").getBytes("UTF-8")) + "</ProvisioningData><Response>"
                    + b64(reply.getBytes("UTF-8")) + "</Response></ServerResponse></soapenv:Body></soapenv:Envelope>").getBytes("UTF-8");
            exchange.sendResponseHeaders(reply == null ? 500 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The import screen with CT-KIP chosen, the URL and activation code typed, and import tapped. */
    private static RSAImportTokenActivity importFrom(String url, String code) throws Exception {
        RSAImportTokenActivity screen = Robolectric.buildActivity(RSAImportTokenActivity.class).setup().get();
        screen.findViewById(R.id.norvarixImport).performClick();
        assertEquals(screen.getString(R.string.norvarixURL),
                ((android.widget.TextView) screen.findViewById(R.id.importLabel1)).getText().toString());
        ((EditText) screen.findViewById(R.id.importText1)).setText(url);
        ((EditText) screen.findViewById(R.id.importText2)).setText(code);
        assertFalse(((CheckBox) screen.findViewById(R.id.allowUntrustedCertCB)).isChecked());
        screen.findViewById(R.id.importTokenButton).performClick();
        Gateway.until(() -> screen.isFinishing());
        return screen;
    }

    @Test
    public void tokenComesFromTheTypedUrlAndActivationCodeWithARandomNonce() throws Exception {
        List<byte[]> nonces = new ArrayList<>();
        HttpServer first = server("0123456789", "000111222333", nonces);
        HttpServer second = server("9876543210", "000444555666", nonces);
        try {
            RSAImportTokenActivity screen = importFrom("http://localhost:" + first.getAddress().getPort() + "/ctkip", "0123456789");
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            // no nickname typed: the token takes the nickname of the server's provisioning data
            assertEquals("000111222333", shadowOf(screen).getResultIntent().getStringExtra("auth_rsa_token_name"));
            importFrom("http://localhost:" + second.getAddress().getPort() + "/ctkip", "9876543210");

            assertEquals(2, nonces.size());
            assertFalse(new BigInteger(1, nonces.get(0)).signum() == 0);
            assertFalse(Arrays.equals(nonces.get(0), nonces.get(1)));
        } finally {
            first.stop(0);
            second.stop(0);
        }
    }
}
