/*
 * Enforces storage encryption only while RemoteService.encryptionEnforced is false, marking the
 * flag before enforcing so later runs skip that step. Compliance is reported on every run, whether
 * or not enforcement happened.
 */
package net.jalnero.junos.pulse.android.service;

import net.jalnero.junos.pulse.android.util.DeviceLockManager;
import net.jalnero.junos.pulse.android.util.FileLogger;

final class StorageEncryptionRunnable implements Runnable {
    private final RemoteService service;

    StorageEncryptionRunnable(RemoteService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        if ((RemoteService.encryptionEnforced == false)) {
            RemoteService.markEncryptionEnforced();
            FileLogger.logDebug("Calling enforceStorageEncryptionPolicy");
            DeviceLockManager.enforceStorageEncryption(service.getApplicationContext(), true);
        }
        service.reportCompliance();
    }
}
