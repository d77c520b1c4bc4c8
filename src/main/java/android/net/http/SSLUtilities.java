/*
 * Holds the process-wide TLS trust state for HTTPS connections. One of two trust managers is
 * installed in HttpsURLConnection's default socket factory, and their checks record results in
 * static flags and fields that the rest of the program reads through the getters.
 * allowSystemTrustedServerCertificates installs SystemX509TrustManager, which lets the system
 * trust store reject a server. trustUserAllowedHttpsCertificates installs CustomX509TrustManager,
 * which records the system verdict and then keeps the first server certificate it sees by MD5
 * thumbprint, comparing later ones against it. clearSessionCert drops that thumbprint so the next
 * check stores a new one.
 */
package android.net.http;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.jalnero.junos.pulse.android.util.FileLogger;
import net.jalnero.junos.pulse.android.util.PreferenceStore;

/**
 * ****************************************************************************************************************
 * File: SSLUtilities.java
 * Description: Defines some simple utilities for working with X.509 certificates, and provides the available
 * trust managers.
 * *****************************************************************************************************************
 */
public final class SSLUtilities
{
    /**
     * Set true by CustomX509TrustManager when the server certificate is stored or matches the kept
     * MD5 thumbprint. Set false by setUntrustedCert on a mismatch. It starts false, so
     * isCertTrusted reports false before any check has run.
     */
    static boolean sCertTrusted = false;
    /**
     * Starts true and is cleared at the start of each checkServerTrusted in either trust manager.
     * It is set true again only when the system trust manager accepts the chain, so a failed or
     * skipped system check leaves it false.
     */
    static boolean sServerCertTrusted = true;

    // Verifier that trusts all hosts regardless of their SSL certificate
    private static HostnameVerifier _hostnameVerifier = null;

    // Variables for saving the X509Certificate under consideration
    private static X509Certificate sX509UntrustedCert = null;

    /**
     * Certificate stored on the first check that finds no MD5 thumbprint. Its toString text is
     * mirrored into PreferenceStore by setSessionSSLCert.
     */
    private static SslCertificate sSessionSslCert = null;
    /**
     * A null or empty value here is what makes CustomX509TrustManager treat the next server
     * certificate as the one to keep. Any other value is compared against later certificates.
     */
    private static String sX509thumbPrint_MD5 = null;
    /**
     * Stored alongside the MD5 value but never compared in this class; it is only handed out
     * through its getter.
     */
    private static String sX509thumbPrint_SHA256 = null;

    // Class variables needed for creating an SSLSocketFactory for this application
    private static MySSLSocketFactory mySslSocketFactory = null;

    // Configures HttpsURLConnection with the system trust manager, which refuses a server certificate the system does not trust
    public static void allowSystemTrustedServerCertificates()
    {
       // Passing null key managers to init means this context offers no client certificate, unlike
       // trustUserAllowedHttpsCertificates.
       SSLContext sslContext1 = null;
        try {
            sslContext1 = SSLContext.getInstance("TLS");
            sslContext1.init(null,
                new TrustManager[] {new SystemX509TrustManager()},
                new SecureRandom());
        } catch (GeneralSecurityException e){
            // Only the message of the security exception is carried into the
            // IllegalStateException; the original exception is not attached as the cause.
            throw new IllegalStateException(e.getMessage());
        }

        // The default applies to HttpsURLConnection instances created after this call; connections
        // opened earlier keep their factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext1.getSocketFactory());
    }


    // Clears the session certificate and its thumbprints.
    public static void clearSessionCert()
    {
        FileLogger.logDebug("clearSessionCert");
        // Clearing the MD5 thumbprint is what matters for later checks: with it null,
        // CustomX509TrustManager stores the next server certificate as new instead of comparing
        // it.
        sSessionSslCert = null;
        sX509thumbPrint_MD5 = null;
        sX509thumbPrint_SHA256 = null;
        // The empty string matches what setSessionSSLCert writes for a null certificate.
        PreferenceStore.setVpnSessionSslCert("");
    }


    // Returns the session SSL certificate.
    public static SslCertificate getSessionSslCert()
    {
        FileLogger.logDebug("getSessionSslCert");
        return sSessionSslCert;
    }

    // False where the session certificate carries its X509 form and the given one lacks that same
    // form: their names, all that toString gives, match a forged certificate too.
    public static boolean matchesSessionCert(SslCertificate sslCert)
    {
        // Any of these three cases counts as a match. The SDK check keeps the call to
        // getX509Certificate, available from API level 29, off older releases.
        if (sSessionSslCert == null || Build.VERSION.SDK_INT < 29
                || sSessionSslCert.getX509Certificate() == null)
            return true;
        // A null argument fails here only because a session X509 form is known to exist at this
        // point.
        return sslCert != null && sSessionSslCert.getX509Certificate().equals(sslCert.getX509Certificate());
    }

    // Returns the X509Certificate thumbprint.
    public static String getSessionX509ThumbPrint_MD5()
    {
        return sX509thumbPrint_MD5;
    }

    // Returns the X509Certificate sha256 thumbprint.
   public static String getSessionX509ThumbPrint_SHA256()
    {
        return sX509thumbPrint_SHA256;
    }


    /**a single instance to the socket factory */
    public static SSLSocketFactory getSslSocketFactory()
    {
        // This returns null until trustUserAllowedHttpsCertificates has run on API 14 or later,
        // because only that path creates the factory.
        FileLogger.logDebug2("createSocket");
        return mySslSocketFactory;
    }

    // Returns the MD5 thumbprint of the specified X509Certificate.
    public static String getThumbPrintFromCert_MD5(final X509Certificate X509Cert)
        throws NoSuchAlgorithmException, CertificateEncodingException
    {
        // Both thumbprint methods digest the full DER encoding from getEncoded. A certificate that
        // cannot be encoded throws CertificateEncodingException to the caller.
        final MessageDigest md5 = MessageDigest.getInstance("MD5");

        md5.update(X509Cert.getEncoded());

        // MD5 gives 16 bytes, so the result is 32 lowercase hex characters; the SHA-256 variant
        // gives 64.
        return hexify(md5.digest());
    }

    // Returns the SHA256 thumbprint of the specified X509Certificate.
    public static String getThumbPrintFromCert_SHA256(final X509Certificate X509Cert)
        throws NoSuchAlgorithmException, CertificateEncodingException
    {
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

        sha256.update(X509Cert.getEncoded());

        return hexify(sha256.digest());
    }

    // Returns the X509Certificate that is currently under consideration.
    public static X509Certificate getUntrustedCert()
    {
        return sX509UntrustedCert;
    }

    // Returns the ASCII hexadecimal representation of a byte array.
    public static String hexify(final byte bytes[])
    {
        // Lowercase digits make thumbprints from hexify compare equal with String.equals only
        // against other lowercase hex text.
        final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
                '9', 'a', 'b', 'c', 'd', 'e', 'f'};

        // Each byte becomes exactly two characters, so the capacity is the exact final length; an
        // empty array yields an empty string.
        final StringBuffer buf = new StringBuffer(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            // Masking before shifting avoids sign extension. For example, byte 0xAB is -85, which
            // widens to 0xFFFFFFAB; masking with 0xf0 gives 0xA0, shifting gives 10 ('a'), and the
            // low nibble 0x0B gives 'b', so the pair is "ab".
            buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
            buf.append(hexDigits[bytes[i] & 0x0f]);
        }

        return buf.toString();
    }

    public static boolean isCertTrusted()
    {
        return sCertTrusted;
    }

    public static boolean isServerCertTrusted() {
        return sServerCertTrusted;
    }
    
    // Sets the session SSL certificate and stores it in the preferences.
    public static void setSessionSSLCert(SslCertificate sslCert)
    {
        // The field is replaced even with null, but the cached thumbprints are left untouched;
        // clearSessionCert resets all three together.
        sSessionSslCert = sslCert;
        if(sslCert != null){
            // The log records only whether the certificate text is non-empty, never the text
            // itself.
            FileLogger.logDebug("setSessionSSLCert sslCert="
                    + !TextUtils.isEmpty(sslCert.toString()));
            PreferenceStore.setVpnSessionSslCert(sslCert.toString());
        } else {
            FileLogger.logDebug("setSessionSSLCert sslCert=null");
            PreferenceStore.setVpnSessionSslCert("");
        }
    }

    // Sets the current X509Certificate thumbprint.
    public static void setSessionX509ThumbPrint_MD5(String thumbPrint)
    {
        // Only whether a thumbprint was given is logged. The value itself goes only into the
        // field.
        FileLogger.logDebug("X509thumbPrint_MD5="
                 + !TextUtils.isEmpty(thumbPrint));
        sX509thumbPrint_MD5 = thumbPrint;
    }

    // Sets the current X509Certificate thumbprint.
    public static void setSessionX509ThumbPrint_SHA256(String thumbPrint)
    {
        FileLogger.logDebug("X509thumbPrint_SHA256="
                         + !TextUtils.isEmpty(thumbPrint));
        sX509thumbPrint_SHA256 = thumbPrint;
    }

    // Sets the current X509Certificate that is under consideration.
    public static void setUntrustedCert(final X509Certificate X509Cert)
    {
        // Clearing the flag here means isCertTrusted reports false after a mismatch until a later
        // check matches the kept thumbprint.
        sCertTrusted = false;
        sX509UntrustedCert = X509Cert;
    }

    // Trusts all hosts regardless of their SSL certificate.
    public static void trustAllHostnames()
    {
        // A single verifier is created on first call and reused by later calls.
        if (_hostnameVerifier == null)
            _hostnameVerifier = new TrustAllHostnameVerifier();

        HttpsURLConnection.setDefaultHostnameVerifier(_hostnameVerifier);
    }


    // Configures HttpsURLConnection to allow "user trusted" SSL certificates
    public static void trustUserAllowedHttpsCertificates(KeyManager []km)
    {
        // A null km array is accepted by SSLContext.init, which then offers no client key
        // material.
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(km,
                new TrustManager[] {
                new CustomX509TrustManager(false)
                }, new SecureRandom());
        } catch (GeneralSecurityException e){
            throw new IllegalStateException(e.getMessage());
        }
        if (Build.VERSION.SDK_INT >= 14) {
            if (mySslSocketFactory == null) {
              // One factory instance is kept for the process. Later calls swap only its context,
              // so code that already fetched it through getSslSocketFactory uses the new trust
              // setup for the sockets it creates afterwards.
              mySslSocketFactory = new MySSLSocketFactory(sslContext);
            } else {
              mySslSocketFactory.sslContext = sslContext;
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(mySslSocketFactory);
        } else {
            // Below API 14 the plain context factory is installed and mySslSocketFactory is not
            // touched.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        }
    }

    // Embedded classes

    /**
     * Custom trust manager that accepts thumbprints for trusted certificates.
     */
    public static class CustomX509TrustManager implements X509TrustManager
    {
        /**
         * One shared zero-length array is returned by every instance.
         */
        private static final X509Certificate _AcceptedIssuers[] = new X509Certificate[0];

        private boolean mTrustAll = false; // when set, the thumbprint check is skipped

        /**
         * Stays null when the platform factory cannot be built. checkServerTrusted then only logs,
         * and leaves sServerCertTrusted false.
         */
        private X509TrustManager systemTrustManager = null;

        public CustomX509TrustManager(boolean trustAll)
        {
            mTrustAll = trustAll;
            try {
                // Initialising with a null KeyStore loads the platform's default trust anchors.
                // The first manager returned is cast to X509TrustManager.
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init((KeyStore) null);

                    systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            } catch (Exception e) {
                FileLogger.logDebug2(e.getMessage());
            }
        }

        public void checkClientTrusted(final X509Certificate x[], final String s)
        {
            // No code necessary - we just need to satisfy the interface.
        }

        /**
         * The system verdict and the thumbprint comparison are both recorded only in the static
         * flags. Neither a CertificateException nor an IllegalArgumentException from the system
         * check leaves this method. CertificateEncodingException from the thumbprint methods does
         * propagate.
         */
        public void checkServerTrusted(final X509Certificate x[], final String s)
            throws CertificateEncodingException
        {
            sServerCertTrusted = false;
            try {
                if(systemTrustManager != null) {
                    FileLogger.logDebug2("xtm.checkServerTrusted");
                    systemTrustManager.checkServerTrusted(x, s);
                    sServerCertTrusted = true;
                    FileLogger.logDebug2("Trusted certificate");
                } else {
                    FileLogger.logDebug2("checkServerTrusted failed: " +
                        "TrustManager is null");
                }
            } catch(CertificateException e) {
                FileLogger.logDebug2("CertException thrown: " + e.getMessage());
            } catch(IllegalArgumentException e) {
                FileLogger.logDebug2("IllegalArgumentException: " + e.getMessage());
            }

            // With mTrustAll set or a null chain, sCertTrusted keeps whatever value it had. A
            // non-null empty chain reaches x[0] and throws ArrayIndexOutOfBoundsException.
            if (!mTrustAll && x != null)
            {
                try
                {
                    String thumbPrint = SSLUtilities.getSessionX509ThumbPrint_MD5();
                    // No kept thumbprint means this is the first certificate seen since start or
                    // since clearSessionCert. The leaf certificate and both of its thumbprints
                    // become the reference for later calls.
                    if (TextUtils.isEmpty(thumbPrint))
                    {
                        SSLUtilities.setSessionSSLCert(new SslCertificate(x[0]));
                        SSLUtilities.setSessionX509ThumbPrint_MD5(SSLUtilities.getThumbPrintFromCert_MD5(x[0]));
                        SSLUtilities.setSessionX509ThumbPrint_SHA256(SSLUtilities.getThumbPrintFromCert_SHA256(x[0]));
                        sCertTrusted = true;
                    }
                    else
                    {
                        String thumbPrint2 = SSLUtilities.getThumbPrintFromCert_MD5(x[0]);
                        // Only the MD5 value is compared. Both strings come from hexify, so equal
                        // certificates give identical lowercase text.
                        if (thumbPrint2.equals(thumbPrint))
                            sCertTrusted = true;
                        else
                        {
                            FileLogger.logDebug2("checkServerTrusted cert hashed mismatch");
                            // The mismatching leaf is kept for getUntrustedCert, and the stored
                            // session certificate and thumbprints stay unchanged.
                            SSLUtilities.setUntrustedCert(x[0]);
                        }
                    }
                }
                catch(NoSuchAlgorithmException e)
                {
                    FileLogger.logError(e);
                }
            }
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return _AcceptedIssuers;
        }

    }

    /**
     * Socket factory that protects every socket it creates.
     * */
    public static class MySSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
      
      SSLContext sslContext = null;
      int currentapiVersion = android.os.Build.VERSION.SDK_INT;
      // protects the sockets created by this factory
      b myVpnService = new b();
      public MySSLSocketFactory(SSLContext sslContext) {
          // The field is package-visible so trustUserAllowedHttpsCertificates can swap it in
          // place.
          this.sslContext = sslContext;
      }

      @Override
      public Socket createSocket() throws IOException {
        FileLogger.logDebug2("createSocket");
        
        // The socket factory is read from sslContext on every call, so a context swapped in later
        // applies to the next socket created.
        Socket s = sslContext.getSocketFactory().createSocket();
        myVpnService.a(s);
        return s;
      }

      @Override
      public Socket createSocket(final String paramString, final int paramInt)
          throws IOException {
        FileLogger.logDebug2("createSocket");
        
        Socket s = sslContext.getSocketFactory().createSocket(paramString,
            paramInt);
        myVpnService.a(s);
        return s;
      }

      @Override
      public Socket createSocket(final String paramString, final int paramInt1, final InetAddress paramInetAddress, final int paramInt2) throws IOException {
        FileLogger.logDebug2("createSocket");
        
        Socket s = sslContext.getSocketFactory().createSocket(paramString,
            paramInt1, paramInetAddress, paramInt2);
        myVpnService.a(s);
        return s;
      }

      @Override
      public Socket createSocket(final InetAddress paramInetAddress, final int paramInt) throws IOException {
        FileLogger.logDebug2("createSocket");
       
        Socket s = sslContext.getSocketFactory().createSocket(paramInetAddress,
            paramInt);
        myVpnService.a(s);
        return s;
      }

      @Override
      public Socket createSocket(final InetAddress paramInetAddress1, final int paramInt1, final InetAddress paramInetAddress2, final int paramInt2) throws IOException {
        FileLogger.logDebug2("createSocket");
        
        Socket s = sslContext.getSocketFactory().createSocket(paramInetAddress1,
            paramInt1, paramInetAddress2, paramInt2);
        myVpnService.a(s);
        return s;
      }

      @Override
      public Socket createSocket(final Socket paramSocket, final String paramString, final int paramInt, final boolean paramBoolean) throws IOException {
        FileLogger.logDebug2("createSocket");
        
        // This variant layers TLS over an existing connected socket. paramBoolean is passed
        // through as the autoClose flag.
        Socket s = sslContext.getSocketFactory().createSocket(paramSocket, paramString, paramInt, paramBoolean);
        myVpnService.a(s);
        FileLogger.logDebug2("Protect socket 0");
        return s;
      }

      @Override
      public String[] getDefaultCipherSuites() {
        FileLogger.logDebug2("getDefaultCipherSuites");
        
        // Cipher suite lists come from the current context, so they follow a swapped context like
        // the sockets do.
        return sslContext.getSocketFactory().getDefaultCipherSuites();
      }

      @Override
      public String[] getSupportedCipherSuites() {
        FileLogger.logDebug2("getSupportedCipherSuites");
        
        return sslContext.getSocketFactory().getSupportedCipherSuites();
      }
    }

    public static class SystemX509TrustManager implements X509TrustManager {
         private X509TrustManager systemTrustManager = null;

         /**
          * Built the same way as in CustomX509TrustManager. When the platform factory fails,
          * systemTrustManager stays null and every check passes without an exception.
          */
         SystemX509TrustManager() {
             try {
                 final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                 trustManagerFactory.init((KeyStore) null);
                 systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
             } catch (Exception e) {
                 FileLogger.logDebug2(e.getMessage());
             }
         }

         @Override
         public void checkClientTrusted(final X509Certificate[] chain, final String authType) {}

         @Override
         public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
             FileLogger.logDebug2("SystemX509TrustManager, checkServerTrusted");
             sServerCertTrusted = false;
             try {
                 if(systemTrustManager != null) {
                     FileLogger.logDebug2("xtm.checkServerTrusted");
                     systemTrustManager.checkServerTrusted(chain, authType);
                     sServerCertTrusted = true;
                     FileLogger.logDebug2("Trusted certificate");
                 } else {
                     FileLogger.logDebug2("checkServerTrusted failed: " +
                         "TrustManager is null");
                 }
             } catch(CertificateException e) {
                 FileLogger.logDebug2("CertException thrown: " + e.getMessage());
                 // Rethrowing is what lets the handshake fail on a certificate the system rejects,
                 // unlike CustomX509TrustManager, which only logs.
                 throw e;
             } catch(IllegalArgumentException e) {
                 // An IllegalArgumentException, such as one for an empty chain, is logged and
                 // swallowed, leaving sServerCertTrusted false.
                 FileLogger.logDebug2("IllegalArgumentException: " + e.getMessage());
             }
         }

         @Override
         public X509Certificate[] getAcceptedIssuers() {
             return null;
         }
     }

} // public final class SSLUtilities
