package net.jalnero.junos.pulse.android.util;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Device actions of the background service.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    /**
     * Wipes the device through the device administrator; without an active administrator nothing
     * happens and false is returned.
     */
    public static boolean wipe(Context context) {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        if (dpm == null || !dpm.isAdminActive(PreferenceStore.getAdminComponent())) {
            FileLogger.logWarn("Wipe requested without an active device administrator");
            return false;
        }
        dpm.wipeData(0);
        return true;
    }
}
