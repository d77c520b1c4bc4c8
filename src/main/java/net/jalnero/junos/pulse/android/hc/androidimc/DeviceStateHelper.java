package net.jalnero.junos.pulse.android.hc.androidimc;

import android.os.Build;

import java.io.File;

/**
 * Device state that the host check reports.
 */
public final class DeviceStateHelper {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk", "/data/local/bin/su", "/data/local/xbin/su"};

    private DeviceStateHelper() {
    }

    /** True for a build signed with test keys or a device that carries an su binary. */
    public static boolean isRooted() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
