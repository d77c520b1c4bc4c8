/*
 * Stand-in for the vendor enterprise SDK's security policy: keeps the encryption requirements it is
 * given; the host's storage is never encrypted by it.
 */
package android.app.enterprise;

import android.content.ComponentName;

public class SecurityPolicy {

    private boolean requireDevice;
    private boolean requireCard;

    public boolean isInternalStorageEncrypted() {
        return false;
    }

    public boolean isExternalStorageEncrypted() {
        return false;
    }

    public boolean getRequireDeviceEncryption(ComponentName admin) {
        return requireDevice;
    }

    public void setRequireDeviceEncryption(ComponentName admin, boolean require) {
        requireDevice = require;
    }

    public boolean getRequireStorageCardEncryption(ComponentName admin) {
        return requireCard;
    }

    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        requireCard = require;
    }

    public void setInternalStorageEncryption(boolean encrypt) {
    }

    public void setExternalStorageEncryption(boolean encrypt) {
    }
}
