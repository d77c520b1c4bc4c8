/*
 * Checks a TLS server's hostname against its certificate for HttpsURLConnection-style hostname
 * checks. It first compares the host with the leaf certificate's subject common name, exactly or
 * as a leading-asterisk wildcard. If that fails, it compares the host with the DNS subject
 * alternative names. The latest result is kept in a static flag that is shared by all instances
 * and read through isCertHostnameVerified.
 */
package android.net.http;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import net.jalnero.junos.pulse.android.util.FileLogger;

public class CertHostnameVerifier implements HostnameVerifier {

    private final String TAG = getClass().getName();
    /**
     * Static, so every instance and every caller shares it; it reflects only the most recent
     * verify call on any instance.
     */
    private static boolean certHostnameVerified = false;

    public CertHostnameVerifier() {
        super();
    }

    public static boolean isCertHostnameVerified() {
        return certHostnameVerified;
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        // Cleared first so that a failed or aborted check never leaves true from an earlier
        // connection.
        certHostnameVerified = false;
        X509Certificate cert;

        // Get server cert and retrieve its CName
        try {
            // Index 0 is taken as the peer's own certificate; getPeerCertificates throws
            // SSLPeerUnverifiedException when the peer was not authenticated, which leads to a
            // false result.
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
        // The common name from the subject (issued-to) field is the first thing matched against
        // the host.
        String serverCName = dName.getCName();
        FileLogger.logDebug("verifying certificate hostname " +
                        serverCName + " with intended connection hostname "
                        + host);

        boolean verified = false;

        // A null host skips every check, so the result stays false.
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
                // Takes the suffix of the host from its first dot. For example, the CN
                // "*.example.com" gives ".example.com", and the host "vpn.example.com" also gives
                // ".example.com", so they match. The host "a.vpn.example.com" gives
                // ".vpn.example.com" and does not match, so the wildcard covers one label only.
                // Both comparisons here are case-sensitive.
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
            // Alternative names are tried only when the common name did not match.
            if (!verified && matchesAltName(host, cert)) {
                verified = true;
                certHostnameVerified = true;
                FileLogger.logDebug("cert alternative name for " + host +
                                                      " verified");
            }
        }
        return verified;
    }

    /**
     * Returns true if any DNS subject alternative name equals the host (ignoring case) or is a
     * "*." wildcard covering exactly the host's first label. Returns false when there are no such
     * names or the extension cannot be parsed.
     */
    private static boolean matchesAltName(String host, X509Certificate cert) {
        try {
            Collection<List<?>> altNames = cert.getSubjectAlternativeNames();
            if (altNames == null) {
                return false;
            }
            for (List<?> altName : altNames) {
                // Each entry is a list of [Integer type, value]; only type 2 (dNSName) entries
                // with a String value are considered.
                if (altName == null || altName.size() < 2
                        || !Integer.valueOf(2).equals(altName.get(0))
                        || !(altName.get(1) instanceof String)) {
                    continue;
                }
                String name = (String) altName.get(1);
                if (host.equalsIgnoreCase(name)) {
                    return true;
                }
                int id = host.indexOf('.');
                // The check id > 0 rejects hosts with no dot or a leading dot. For example,
                // "*.example.com" matches "mail.EXAMPLE.com", because ".EXAMPLE.com" equals
                // ".example.com" when case is ignored.
                if (name.startsWith("*.") && id > 0
                        && host.substring(id).equalsIgnoreCase(name.substring(1))) {
                    return true;
                }
            }
        } catch (CertificateParsingException e) {
            return false;
        }
        return false;
    }
}
