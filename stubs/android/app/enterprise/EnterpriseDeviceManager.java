/*
 * Stand-in for the device vendor's enterprise SDK (android.app.enterprise), which only the vendor's
 * devices carry. It lets the project's code run on a host without it: the policies keep what they are
 * told in memory and report it back; nothing reaches a device.
 */
package android.app.enterprise;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

public class EnterpriseDeviceManager {

    private final Context context;
    private static final RestrictionPolicy RESTRICTIONS = new RestrictionPolicy();
    private static final SecurityPolicy SECURITY = new SecurityPolicy();
    private static final PasswordPolicy PASSWORDS = new PasswordPolicy();
    private static final ExchangeAccountPolicy EXCHANGE = new ExchangeAccountPolicy();

    public EnterpriseDeviceManager(Context context) {
        this.context = context;
    }

    public boolean isAdminActive(ComponentName admin) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(admin);
    }

    public ApplicationPolicy getApplicationPolicy() {
        return new ApplicationPolicy();
    }

    public RestrictionPolicy getRestrictionPolicy() {
        return RESTRICTIONS;
    }

    public SecurityPolicy getSecurityPolicy() {
        return SECURITY;
    }

    public PasswordPolicy getPasswordPolicy() {
        return PASSWORDS;
    }

    public ExchangeAccountPolicy getExchangeAccountPolicy() {
        return EXCHANGE;
    }
}
