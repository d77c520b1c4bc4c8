/*
 * Stand-in for the vendor enterprise SDK's Exchange account policy: keeps the accounts it is given in
 * memory, with ids from 1.
 */
package android.app.enterprise;

import java.util.ArrayList;
import java.util.List;

public class ExchangeAccountPolicy {

    private final List<String[]> accounts = new ArrayList<String[]>();

    /** Adds the account; returns its id. */
    public long addNewAccount(String displayName, String emailAddress, String easUser, String easDomain,
            int syncLookback, int syncInterval, boolean isDefault, String senderName, String protocolVersion,
            String signature, boolean emailNotificationVibrateAlways, boolean emailNotificationVibrateWhenSilent,
            String serverAddress, boolean useSSL, boolean useTLS, boolean acceptAllCertificates, String serverPassword,
            byte[] certificateData) {
        accounts.add(new String[] {easDomain, easUser, serverAddress});
        return accounts.size();
    }

    /** The id of the account, or -1. */
    public long getAccountId(String easDomain, String easUser, String serverAddress) {
        for (int i = 0; i < accounts.size(); i++) {
            String[] account = accounts.get(i);
            if (account != null && account[0].equals(easDomain) && account[1].equals(easUser)
                    && account[2].equals(serverAddress)) {
                return i + 1;
            }
        }
        return -1;
    }

    public boolean deleteAccount(long accountId) {
        if (accountId < 1 || accountId > accounts.size() || accounts.get((int) accountId - 1) == null) {
            return false;
        }
        accounts.set((int) accountId - 1, null);
        return true;
    }

    public void sendAccountsChangedBroadcast() {
    }
}
