/*
 * Loads a client certificate chain and private key for a VPN profile and posts a CertHttpRunnable
 * with them to the UI thread. A non-empty profile host is used as a KeyChain alias. An empty host
 * means both come from app storage, with the profile's token and password fields used as
 * preference keys or file paths. If the KeyChain read throws, the URL and alias are saved in
 * static SignInActivity fields, a popup activity is started for a result, and nothing is posted.
 */
package net.jalnero.junos.pulse.android.ui;

import android.content.Intent;
import android.os.Build;
import android.security.KeyChain;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collection;
import java.util.Iterator;

import net.jalnero.junos.pulse.android.JunosApplication;
import net.jalnero.junos.pulse.android.database.VpnProfile;
import net.jalnero.junos.pulse.android.util.Base642;
import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PemUtil;
import net.jalnero.junos.pulse.android.util.PreferenceStore;
import net.jalnero.junos.pulse_samsung_newsig.android.R;

final class CertLoginRunnable implements Runnable {
    final SignInActivity activity;
    private final VpnProfile profile;
    private final String url;
    final String certPath;
    final String keyPath;
    CertLoginRunnable(SignInActivity activity, VpnProfile profile, String url,
                      String certPath, String keyPath) {
        this.activity = activity;
        this.profile = profile;
        this.url = url;
        this.certPath = certPath;
        this.keyPath = keyPath;
    }

    public void run()
    {
        String alias = profile.getHost();
        Certificate[] chain = null;
        PrivateKey key = null;
        InputStream keyFileInStream = null;
        try {
            if (TextUtils.isEmpty(alias)) {
                final int flags = profile.getFlags();
                final String tokenStorageKey = profile.getToken();
                final String pwdStorageKey = profile.getPassword();
                boolean checkFile = true;
                // With flag value 4 set, the chain is first read as base64 DER from the preference
                // under the token key; a missing value, or one that decodes to null or zero bytes,
                // leaves checkFile true.
                if ((flags & 4) != 0) {
                    final String key64 =
                            PreferenceStore.getStringPref(tokenStorageKey);
                    if (!TextUtils.isEmpty(key64)) {
                        byte[] keyDer = Base642.decode(key64);
                        if (keyDer != null && keyDer.length > 0) {
                            keyFileInStream = new ByteArrayInputStream(keyDer);
                            checkFile = false;
                        }
                    }
                }
                if (checkFile) {
                    keyFileInStream = new FileInputStream(new File(tokenStorageKey));
                }

                final CertificateFactory cf =
                        CertificateFactory.getInstance("X.509");
                // generateCertificates returns every certificate in the stream, so a file holding
                // a three-certificate chain fills a three-entry array in stream order.
                final Collection list =
                        cf.generateCertificates(keyFileInStream);
                final Iterator itr = list.iterator();
                chain = new Certificate[list.size()];
                int updateIndex = 0;
                while (itr.hasNext()) {
                    final Certificate cer = (Certificate)itr.next();
                    chain[updateIndex++] = cer;
                    // printing x509 certificate heirarchy for debug purpose.
                    FileLogger.logDebug("Cert type: " + cer.getType());
                    FileLogger.logDebug("Cert Name: " +
                            cer.getClass().getName());
                }

                // The key is tried in turn from the base64 preference under the password key (flag
                // 4 only), then PemUtil.readPrivateKey on that key, then the raw file at that
                // path; each later source is used only if the one before gave null or zero bytes.
                byte[] keyDer = null;

                // Handling the key as a stored base64 string
                if ((flags & 4) != 0) {
                    final String key64 = PreferenceStore
                            .getStringPref(pwdStorageKey);
                    if (!TextUtils.isEmpty(key64)) {
                        keyDer = Base642.decode(key64);
                    }
                }
                if (keyDer == null || keyDer.length == 0) {
                    keyDer =
                            PemUtil.readPrivateKey(pwdStorageKey);
                    if (keyDer == null || keyDer.length == 0) {
                        // otherwise read the key file stored in clear.
                        File keyFile = new File(pwdStorageKey);
                        keyDer = new byte[(int)keyFile.length()];
                        keyFileInStream = new FileInputStream(keyFile);
                        keyFileInStream.read(keyDer);
                    }
                }
                // The bytes are always parsed as a PKCS#8 RSA key; anything else makes
                // generatePrivate throw into the outer catch.
                PKCS8EncodedKeySpec epks =
                        new PKCS8EncodedKeySpec(keyDer);
                KeyFactory kf;

                // Up to API level 15 the default RSA provider is used; later levels ask for the BC
                // provider by name.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    kf = KeyFactory.getInstance("RSA");
                } else {
                    kf = KeyFactory.getInstance("RSA", "BC");
                }
                key = kf.generatePrivate(epks);
            } else {
                try {
                    chain = KeyChain.getCertificateChain(
                            JunosApplication.getInstance(), alias);
                    key = KeyChain.getPrivateKey(
                            JunosApplication.getInstance(), alias);
                } catch(Exception e) {
                    FileLogger.logDebug(
                            "executeCertClient KeyChain exception: " + e);
                    // The static fields carry the URL and alias across the popup;
                    // ActivityResultRunnable falls back to expectedCertAlias when the popup does
                    // not return OK.
                    SignInActivity.pendingCertUrl = url;
                    SignInActivity.expectedCertAlias = alias ;
                    Intent i = new Intent(activity, KeyStorePopupActivity.class);
                    i.putExtra("aliasNameAIDL" , alias);
                    i.putExtra("url" , url);
                    i.putExtra("title",
                            activity.getResources()
                                    .getString(R.string.cert_alias_AIDL_title));
                    i.putExtra("message",
                            activity.getResources().getString(R.string.cert_alias_AIDL_message,
                                    activity.getResources().getString(R.string.app_name)));
                    // 47803 is the request code; the early return means no CertHttpRunnable is
                    // posted for this attempt.
                    activity.startActivityForResult(i,47803);
                    return;
                }
            }
        } catch(Exception e1) {
            // Load failures are only logged; control still reaches the post below, so
            // CertHttpRunnable can get a null key or chain.
            FileLogger.logError2("Cert Login Exception: " + e1);
        } finally {
            // This finally block also runs on the early return; on the KeyChain path the stream is
            // still null.
            if (keyFileInStream != null) {
                try {
                    keyFileInStream.close();
                } catch(Exception e2) {
                    FileLogger.logDebug(
                            "Input stream close exception: " + e2);
                }
            }
        }

        activity.runOnUiThread(
                new CertHttpRunnable(this, alias, key, chain));
    }
}
