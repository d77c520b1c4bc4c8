package android.net.http;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import net.jalnero.junos.pulse.android.util.FileLogger;

public class CertHostnameVerifier implements HostnameVerifier {

    private final String TAG = getClass().getName();
    private static boolean certHostnameVerified = false;

    public CertHostnameVerifier() {
        super();
    }

    public static boolean isCertHostnameVerified() {
        return certHostnameVerified;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        certHostnameVerified = false;
        X509Certificate cert;

        // Get server cert and retrieve its CName
        try {
            Certificate[] session_cert = session.getPeerCertificates();
            Certificate clientCert = session_cert[0];

            FileLogger.logDebug2("cert type is " + clientCert.getType());
            if (clientCert == null
                    || !clientCert.getType().equals("X.509")) {
                return false;
            }
            cert = (X509Certificate)clientCert;
        } catch (SSLPeerUnverifiedException e) {
            FileLogger.logError2("session peer certificate verification" +
                     " exception for HostnameVerifier");
            return false;
        }

        SslCertificate sslCertificate =
                         new SslCertificate(cert);
        SslCertificate.DName dName = sslCertificate.getIssuedTo();
        String serverCName = dName.getCName();
        FileLogger.logDebug("verifying certificate hostname " +
                        serverCName + " with intended connection hostname "
                        + host);

        boolean verified = false;

        if (host != null) {
            // check if both names match
            if (host.equals(serverCName)) {
                verified = true;
                certHostnameVerified = true;
                FileLogger.logDebug("cert hostname " + serverCName +
                                                     " verified");
            } else if(serverCName.startsWith("*")) {
                // Wildcard match
                String hostDomain = serverCName.substring(1);
                int id = host.indexOf(".");
                String connDomain = host.substring(id);
                FileLogger.logDebug2("host domain is " + connDomain);
                if (connDomain.equals(hostDomain)) {
                    verified = true;
                    certHostnameVerified = true;
                    FileLogger.logDebug("cert hostname " + serverCName +
                                                          " verified");
                } else {
                    FileLogger.logDebug("cert hostname " + serverCName +
                                                          " not verified");
                }
            } else {
                FileLogger.logDebug("cert hostname " +
                       serverCName + " not verified");
            }
        }
        return verified;
    }
}
