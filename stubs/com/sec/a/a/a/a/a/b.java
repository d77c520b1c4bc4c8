/*
 * Stand-in for the binder stub of the device vendor's enterprise VPN framework (shrunk name
 * com.sec.a.a.a.a.a.b). The vendor's framework binds to the app's VPN service and calls these
 * methods; on a host without it the stub only carries the calls that the app's binder implements.
 */
package com.sec.a.a.a.a.a;

import android.a.a.a_2;
import android.os.Binder;

import java.util.List;

public abstract class b extends Binder {

    public abstract int createConnection(String profileInfo);

    public abstract int removeConnection(String profileName);

    public abstract int startConnection(String profileName);

    public abstract int stopConnection(String profileName);

    public abstract String getConnection(String profileName);

    public abstract String getErrorString(String profileName);

    public abstract int getState(String profileName);

    public abstract boolean setAutoRetryOnConnectionError(String profileName, boolean autoRetry);

    public abstract boolean setCACertificate(String profileName, byte[] p7bCert);

    public abstract boolean setUserCertificate(String profileName, byte[] signedCert, String kid);

    public abstract List getAllConnections();

    public abstract int setVpnModeOfOperation(String profileName, int fipsMode);

    public abstract int getVpnModeOfOperation(String profileName);

    public abstract a_2 getUserCertificate(String profileName);

    public abstract a_2 getCACertificate(String profileName);

    public abstract boolean setServerCertValidationUserAcceptanceCriteria(String profileName,
            boolean restrictCertChange, List trustedCertHashes, int verificationStatus);
}
